/*
 * Passes items[index] to contentType and returns the result as is, so an index outside items
 * throws.
 */
package com.lorvetro.mobile.ui.screens

// Maps a lazy-list index to the content type of the item at that position.
class EhsIncidentItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(
      items[index])
}

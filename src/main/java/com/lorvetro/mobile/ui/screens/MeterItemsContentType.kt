/*
 * Resolves an index to its item, then returns contentType of that item unchanged, null included.
 */
package com.lorvetro.mobile.ui.screens

// Maps a lazy-list index to the content type of the item at that position.
class MeterItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(
      items[index])
}

/*
 * Looks the item up by position and asks contentType for it; an out-of-range index throws.
 */
package com.lorvetro.mobile.ui.screens

// Maps a lazy-list index to the content type of the item at that position.
class HandoverExceptionItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(
      items[index])
}

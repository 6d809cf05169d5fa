/*
 * Indexes into items and forwards that element to contentType; an index past the end throws.
 */
package com.lorvetro.mobile.ui.screens

// Maps a lazy-list index to the content type of the item at that position.
class MaintenanceItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(
      items[index])
}

/*
 * Wraps a per-item content-type lambda as an index lookup over the captured list.
 */
package com.lorvetro.mobile.ui.screens

// Maps a list index to the content type of the item at that index.
private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

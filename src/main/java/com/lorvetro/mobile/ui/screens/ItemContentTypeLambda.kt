/*
 * Binds a per-item content-type function to a fixed list; a null result passes through unchanged.
 */
package com.lorvetro.mobile.ui.screens

// Maps a list index to the content type of the item at that index
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Binds a per-item content-type function to a fixed list; a null result passes through unchanged.
 */
package com.lorvetro.mobile.ui.screens

/**
 * LazyColumn items 的 contentType lambda：按下标取元素后交给 contentType。
 */
class AnnouncementsAndMessagesItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

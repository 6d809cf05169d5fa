/*
 * Binds a per-item key function to a fixed list so callers can pass indices.
 */
package com.lorvetro.mobile.ui.screens

/**
 * LazyColumn items 的 key lambda：按下标取元素后交给 key。
 */
class AnnouncementsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

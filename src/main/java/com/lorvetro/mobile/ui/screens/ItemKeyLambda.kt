/*
 * Binds a per-item key function to a fixed list so callers can pass indices.
 */
package com.lorvetro.mobile.ui.screens

// Maps a list index to the key of the item at that index
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Wraps a per-item key lambda as an index lookup; out-of-range indexes throw.
 */
package com.lorvetro.mobile.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

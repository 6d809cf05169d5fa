/*
 * Turns a per-item key function into a per-index one by looking up the item first.
 */
package com.lorvetro.mobile.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}

/*
 * Turns a per-item content-type function into a per-index one by looking up the item first.
 */
package com.lorvetro.mobile.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

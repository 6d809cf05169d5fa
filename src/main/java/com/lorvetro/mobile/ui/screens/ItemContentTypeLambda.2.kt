/*
 * Adapts an element-based contentType function to list indices; any index outside items throws.
 */
package com.lorvetro.mobile.ui.screens

/**
 * LazyColumn items 的 contentType lambda：按下标取元素后交给 contentTypeFn。
 */
internal class ItemContentTypeLambda(
    private val contentTypeFn: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentTypeFn(items[p1])
}

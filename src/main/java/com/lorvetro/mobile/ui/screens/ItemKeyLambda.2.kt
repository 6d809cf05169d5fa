/*
 * Adapts an element-based key function to lazy list indices by looking up items[p1] first.
 */
package com.lorvetro.mobile.ui.screens

/**
 * LazyColumn items 的 key lambda：按下标取元素后交给 keyFn。
 */
internal class ItemKeyLambda(
    private val keyFn: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = keyFn(items[p1])
}

/*
 * Gives the key for an index by applying key to items[index].
 */
package com.lorvetro.mobile.ui.screens

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

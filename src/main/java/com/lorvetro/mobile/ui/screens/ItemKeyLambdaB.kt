/*
 * Gives key(items[index]) for an index; indices outside the list throw.
 */
package com.lorvetro.mobile.ui.screens

class ItemKeyLambdaB(private val key: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(this.items[index])
    }
}

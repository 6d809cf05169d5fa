/*
 * Returns the key for items[index]; an out-of-range index throws.
 */
package com.lorvetro.mobile.ui.screens

class ItemKeyLambdaC(private val key: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(this.items[index])
    }
}

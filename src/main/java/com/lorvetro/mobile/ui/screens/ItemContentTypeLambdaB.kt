/*
 * Returns contentType(items[index]) for the given index; an index outside the list throws.
 */
package com.lorvetro.mobile.ui.screens

class ItemContentTypeLambdaB(private val contentType: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(this.items[index])
    }
}

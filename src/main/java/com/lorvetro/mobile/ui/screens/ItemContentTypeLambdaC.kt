/*
 * Gives contentType(items[index]) for a list index; indices outside the list throw.
 */
package com.lorvetro.mobile.ui.screens

class ItemContentTypeLambdaC(private val contentType: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(this.items[index])
    }
}

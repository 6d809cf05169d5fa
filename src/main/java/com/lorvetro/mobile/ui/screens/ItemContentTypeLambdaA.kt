/*
 * Turns a list index into contentType(items[index]); an out-of-range index throws.
 */
package com.lorvetro.mobile.ui.screens

class ItemContentTypeLambdaA(private val contentType: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(this.items[index])
    }
}

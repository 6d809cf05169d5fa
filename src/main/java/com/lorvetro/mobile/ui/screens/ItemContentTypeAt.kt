/*
 * Gives the content type for an index by applying contentType to items[index], which may be null.
 */
package com.lorvetro.mobile.ui.screens

class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

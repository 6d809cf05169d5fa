/*
 * Maps a list index to the content type contentType gives for items[index], which may be null.
 */
package com.lorvetro.mobile.ui.screens

import kotlin.jvm.internal.Lambda

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

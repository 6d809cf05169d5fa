/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.lorvetro.mobile.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

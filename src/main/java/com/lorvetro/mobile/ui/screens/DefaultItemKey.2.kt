/*
 * Singleton function object that ignores its argument and always returns null.
 */
package com.lorvetro.mobile.ui.screens

/**
 * LazyColumn items 的默认 contentType lambda，恒返回 null。
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

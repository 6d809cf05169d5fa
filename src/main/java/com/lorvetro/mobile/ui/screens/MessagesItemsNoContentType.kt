/*
 * A shared singleton that ignores its argument and returns null.
 */
package com.lorvetro.mobile.ui.screens

internal object MessagesItemsNoContentType : (Any?) -> Nothing? {
    // 列表项默认的 contentType：始终返回 null
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}

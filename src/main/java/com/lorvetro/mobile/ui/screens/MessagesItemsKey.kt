/*
 * Resolves an item key by list position by passing the message at that index to key. An
 * out-of-range index throws.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.MobileMessageDto

internal class MessagesItemsKey(
    // key 函数，用于从消息对象生成 LazyColumn 的 key
    private val key: (Any) -> Any,
    // 当前展示的消息列表
    private val items: List<MobileMessageDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

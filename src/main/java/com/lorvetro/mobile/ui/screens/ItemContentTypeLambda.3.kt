/*
 * Turns a per-message content-type function into an index lookup over a fixed list.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.MobileMessageDto

// Maps a LazyColumn index to the content type of the item at that index
internal class ItemContentTypeLambda(
    private val contentType: (MobileMessageDto) -> Any?,
    private val items: List<MobileMessageDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}

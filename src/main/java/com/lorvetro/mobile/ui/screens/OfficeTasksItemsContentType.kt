/*
 * Maps a list index to its task's content type, possibly null; out-of-range indexes throw.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.OfficeTaskDto

class OfficeTasksItemsContentType(private val contentType: Function1<OfficeTaskDto, Any?>, private val items: List<OfficeTaskDto>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}

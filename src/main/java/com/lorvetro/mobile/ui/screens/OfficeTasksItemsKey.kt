/*
 * Maps a list index to its task's key; an out-of-range index throws.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.OfficeTaskDto

class OfficeTasksItemsKey(private val key: Function1<OfficeTaskDto, Any>, private val items: List<OfficeTaskDto>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}

/*
 * Content-type function that returns null for every task, so none gets a content type.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.OfficeTaskDto

object OfficeTasksItemsNoContentType : Function1<OfficeTaskDto, Void?> {
    override operator fun invoke(item: OfficeTaskDto): Void? {
        return null
    }
}

/*
 * Key function that returns null for every task, so none gets a key.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.OfficeTaskDto

object NullItemKey : Function1<OfficeTaskDto, Void?> {
    override operator fun invoke(item: OfficeTaskDto): Void? {
        return null
    }
}

/*
 * Renders the task at a given index as an OfficeTaskCard whose click opens that task's detail by
 * id.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorvetro.mobile.data.model.OfficeTaskDto

class OfficeTaskItemContent(private val items: List<OfficeTaskDto>, private val onOpenDetail: Function1<Long, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val task = items[index]
    // Remembered on the callback and task, so the lambda is rebuilt only when either changes.
    val onClick = remember(onOpenDetail, task) { { onOpenDetail(task.id) }}
    OfficeTaskCard(task, onClick)
    }
}

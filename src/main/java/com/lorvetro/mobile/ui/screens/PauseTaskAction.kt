/*
 * Pauses a task through the repository and mirrors the outcome into Compose state holders. It
 * raises the busy flag and clears old messages first, then either swaps in the returned task,
 * builds a banner and closes the pause dialog, or shows the error text.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.PauseTaskRequest
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun pauseTaskAction(
    repository: MesRepository,
    currentTask: TaskDto,
    request: PauseTaskRequest,
    busyAction: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successBanner: MutableState<String?>,
    task: MutableState<TaskDto?>,
    showPauseDialog: MutableState<Boolean>
) {
    busyAction.value = true
    errorMessage.value = null
    successBanner.value = null
    // Each branch clears busyAction itself, so the flag drops whichever result arrives.
    when (val result = repository.pauseTask(currentTask.id, request)) {
        is ApiResult.Success -> {
            task.value = result.data.task
            // If the server also recorded an exception document, its docNo is appended to the
            // banner; with none, the suffix is empty.
            val exSuffix = result.data.exception?.let { ex -> "，并上报异常单 ${ex.docNo}" } ?: ""
            successBanner.value = (result.message ?: "已暂停作业") + exSuffix
            showPauseDialog.value = false
            busyAction.value = false
        }
        is ApiResult.Error -> {
            errorMessage.value = result.message
            busyAction.value = false
        }
    }
}

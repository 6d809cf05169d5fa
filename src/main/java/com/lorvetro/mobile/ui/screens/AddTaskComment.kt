/*
 * Posts a trimmed comment on an office task. On success, it replaces the task state with the
 * returned task and empties the input.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun addTaskComment(
    repository: MesRepository,
    current: OfficeTaskDto,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    commentText: MutableState<String>,
    task: MutableState<OfficeTaskDto?>,
    successMessage: MutableState<String?>
) {
    busy.value = true
    // Only the error is cleared first; an earlier success message stays until this call replaces
    // it.
    errorMessage.value = null
    val result = repository.addOfficeTaskComment(current.id, commentText.value.trim())
    when (result) {
        is ApiResult.Success -> {
            task.value = result.data
            commentText.value = ""
            // Unlike progress updates, any message from the server is ignored here.
            successMessage.value = "评论已发送。"
            busy.value = false
        }
        is ApiResult.Error -> {
            // The comment text is kept on failure so it can be sent again.
            errorMessage.value = result.message
            busy.value = false
        }
    }
}

/*
 * Sends a rejection of an office task's acceptance along with the trimmed reason, then writes the
 * outcome into Compose state that the caller owns.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun rejectTaskAcceptance(
    repository: MesRepository,
    current: OfficeTaskDto,
    busy: MutableState<Boolean>,
    rejectReason: MutableState<String>,
    task: MutableState<OfficeTaskDto?>,
    showRejectDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    busy.value = true
    val result = repository.rejectOfficeTaskAcceptance(current.id, rejectReason.value.trim())
    when (result) {
        is ApiResult.Success -> {
            task.value = result.data
            showRejectDialog.value = false
            rejectReason.value = ""
            // A message from the server takes priority; otherwise a fixed confirmation text is
            // shown.
            successMessage.value = result.message ?: "已退回整改。"
            busy.value = false
        }
        is ApiResult.Error -> {
            // The dialog closes on failure too, but the reason is not cleared, so reopening the
            // dialog shows what was typed.
            showRejectDialog.value = false
            errorMessage.value = result.message
            busy.value = false
        }
    }
}

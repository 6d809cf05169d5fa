/*
 * Sends the slider's progress, rounded to a whole number, and an optional note for an office task,
 * then writes the server's reply back into screen state.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import kotlin.math.roundToInt

internal suspend fun updateTaskProgress(
    repository: MesRepository,
    current: OfficeTaskDto,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    progressSlider: MutableFloatState,
    progressNote: MutableState<String>,
    task: MutableState<OfficeTaskDto?>
) {
    busy.value = true
    // Both messages are cleared before the request, so only this attempt's outcome is shown.
    errorMessage.value = null
    successMessage.value = null
    // A blank note is sent as null.
    val result = repository.updateOfficeTaskProgress(
        current.id,
        progressSlider.value.roundToInt(),
        progressNote.value.trim().ifBlank { null }
    )
    when (result) {
        is ApiResult.Success -> {
            task.value = result.data
            // The slider is reset from the returned task rather than the value sent, so it follows
            // what the server stored. For example, a slider at 42.6 is sent as 43.
            progressSlider.value = result.data.progress.toFloat()
            progressNote.value = ""
            successMessage.value = result.message ?: "进度已更新。"
            busy.value = false
        }
        is ApiResult.Error -> {
            // On failure, the slider and the note keep their values so the user can retry.
            errorMessage.value = result.message
            busy.value = false
        }
    }
}

/*
 * Runs the submit-for-acceptance request for one office task and publishes the outcome through
 * shared Compose state. The busy flag is raised before the call and cleared on both result
 * branches. On success the task is replaced and the note cleared. Either result closes the dialog.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class SubmitOfficeTaskAcceptance(private val repository: MesRepository, private val current: OfficeTaskDto, private val busy: MutableState<Boolean>, private val submitNote: MutableState<String>, private val task: MutableState<OfficeTaskDto?>, private val showSubmitDialog: MutableState<Boolean>, private val successMessage: MutableState<String?>, private val errorMessage: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Set before the suspending call and reset in both result branches, so it reads true while
        // the request is pending.
        busy.value = true
        // A blank note is sent as null.
        val remark = submitNote.value.trim().takeIf { it.isNotBlank() }
        when (val result = repository.submitOfficeTaskAcceptance(current.id, remark)) {
            is ApiResult.Success -> {
                task.value = result.data
                showSubmitDialog.value = false
                submitNote.value = ""
                // Falls back to a fixed text when the response carries no message.
                successMessage.value = result.message ?: "已提交验收。"
                busy.value = false
            }
            is ApiResult.Error -> {
                // On error the note and task stay as they were; only the dialog closes and the
                // message is set.
                showSubmitDialog.value = false
                errorMessage.value = result.message
                busy.value = false
            }
        }
    }
}

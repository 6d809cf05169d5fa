/*
 * Sends the acceptance approval for one office task with an optional trimmed note, then writes the
 * result into shared Compose state. Success swaps in the returned task, clears the note and sets a
 * success message. An error only sets the error message. Both branches close the dialog and reset
 * the busy flag.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class AcceptOfficeTask(private val repository: MesRepository, private val current: OfficeTaskDto, private val busy: MutableState<Boolean>, private val acceptNote: MutableState<String>, private val task: MutableState<OfficeTaskDto?>, private val showAcceptDialog: MutableState<Boolean>, private val successMessage: MutableState<String?>, private val errorMessage: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Stays true while the repository call is pending; each result branch resets it.
        busy.value = true
        // A blank note is sent as null.
        val remark = acceptNote.value.trim().takeIf { it.isNotBlank() }
        when (val result = repository.acceptOfficeTask(current.id, remark)) {
            is ApiResult.Success -> {
                task.value = result.data
                showAcceptDialog.value = false
                acceptNote.value = ""
                // A default text is used when the response has no message.
                successMessage.value = result.message ?: "已验收通过。"
                busy.value = false
            }
            is ApiResult.Error -> {
                showAcceptDialog.value = false
                errorMessage.value = result.message
                busy.value = false
            }
        }
    }
}

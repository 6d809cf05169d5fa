/*
 * Builds the pieces of a dialog for revoking an approval instance. Callers hoist every value as
 * MutableState, so the typed note, submitting flag and dialog visibility are shared by the three
 * composables. Confirming sends the note to the repository and, on success, closes the dialog and
 * reloads the detail.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the revoke dialog: the revoke note field, the confirm button and the cancel button.
@Composable
private fun RevokeNoteField(revokeReason: MutableState<String>) {
    // The note is optional, and an empty string is passed unchanged to the revoke call.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("撤回后该单据将中止审批流程，可填写撤回说明（选填）。", fontSize = 13.sp)
        OutlinedTextField(
            value = revokeReason.value,
            onValueChange = { revokeReason.value = it },
            label = { Text("撤回说明") },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun RevokeConfirmButton(
    entryId: MutableState<Long?>,
    scope: CoroutineScope,
    repository: MesRepository,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    showRevokeDialog: MutableState<Boolean>,
    detail: MutableState<Any?>,
    revokeReason: MutableState<String>
) {
    // Keyed only on entryId, scope and repository; the id and note are read through .value at
    // click time, so edits made after composition are still sent.
    val onClick: () -> Unit = remember(entryId, scope, repository) {
        {
            // Setting this before launching disables both buttons on the next recomposition,
            // blocking duplicate requests.
            submitting.value = true
            error.value = null
            scope.launch {
                val result = repository.revokeApprovalInstance(entryId.value, revokeReason.value)
                // Cleared before branching so success and failure both re-enable the buttons.
                submitting.value = false
                if (result.isSuccess) {
                    message.value = "撤回成功"
                    showRevokeDialog.value = false
                    detail.value = repository.getApprovalInstanceDetail(entryId.value)
                } else {
                    // Falls back to fixed text when the failure carries no exception message.
                    error.value = result.exceptionOrNull()?.message ?: "撤回失败"
                }
            }
        }
    }
    TextButton(onClick = onClick, enabled = !submitting.value) {
        Text("确认撤回")
    }
}

@Composable
private fun RevokeCancelButton(
    showRevokeDialog: MutableState<Boolean>,
    submitting: MutableState<Boolean>
) {
    TextButton(onClick = { showRevokeDialog.value = false }, enabled = !submitting.value) {
        Text("取消")
    }
}

/*
 * Sends the values typed for one operation inspection to the repository. It closes the form after
 * a success, reports the outcome through the shared message states, and reloads the list.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.model.RecordOperationInspectionRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

suspend fun submitOperationInspection(
    repository: MesRepository,
    op: OperationInspectionItemDto,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    idempotencyKey: MutableState<String>,
    acceptedQty: MutableState<String>,
    rejectedQty: MutableState<String>,
    reworkQty: MutableState<String>,
    remark: MutableState<String>,
    activeOp: MutableState<OperationInspectionItemDto?>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    items: MutableState<List<OperationInspectionItemDto>>
) {
    // busy is set before the suspending call and cleared in both result branches.
    busy.value = true
    errorMessage.value = null
    // Blank quantities are sent as "0": "  " trims to "" and becomes "0", while " 5 " becomes "5".
    // A remark that is only spaces is sent as null.
    val result = repository.recordOperationInspection(
        op.id,
        idempotencyKey.value,
        RecordOperationInspectionRequest(
            acceptedQty.value.trim().ifBlank { "0" },
            rejectedQty.value.trim().ifBlank { "0" },
            reworkQty.value.trim().ifBlank { "0" },
            emptyList(),
            remark.value.trim().ifBlank { null },
        ),
    )
    when (result) {
        is ApiResult.Error -> {
            // The form stays open on failure, so a retry resends the same key.
            errorMessage.value = result.message
            busy.value = false
        }
        is ApiResult.Success -> {
            activeOp.value = null
            // This text is used when the server returns no message.
            successMessage.value = result.message ?: "工序检验已提交。"
            busy.value = false
            // Reloading refreshes the card totals after a successful submission.
            loadList(scope, repository, loading, errorMessage, items)
        }
    }
}

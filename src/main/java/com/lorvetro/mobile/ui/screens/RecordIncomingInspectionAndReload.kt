/*
 * Submits the entered result for one inspection and then updates the screen state. It sets busy
 * and clears any old error before the repository call, and clears busy again on both success and
 * failure. On success it clears the active inspection, shows the server message or a default, and
 * calls loadList with the current status; on error it keeps the form open (same idempotency key)
 * and shows the error.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.data.model.RecordIncomingInspectionRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun recordIncomingInspectionAndReload(
    repository: MesRepository,
    dto: IncomingInspectionDto,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    idempotencyKey: MutableState<String>,
    acceptedQty: MutableState<String>,
    rejectedQty: MutableState<String>,
    rejectReason: MutableState<String>,
    remark: MutableState<String>,
    activeIns: MutableState<IncomingInspectionDto?>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    currentStatus: String,
    loading: MutableState<Boolean>,
    items: MutableState<List<IncomingInspectionDto>>,
    loadJob: MutableState<Job?>,
) {
    busy.value = true
    errorMessage.value = null
    // The key is only read here, never renewed, so a retry after an error sends the same key.
    val key = idempotencyKey.value
    val result = repository.recordIncomingInspection(
        dto.id,
        key,
        RecordIncomingInspectionRequest(
            acceptedQty = acceptedQty.value.trim().ifBlank { "0" },
            rejectedQty = rejectedQty.value.trim().ifBlank { "0" },
            rejectReason = rejectReason.value.trim().takeIf { it.isNotBlank() },
            remark = remark.value.trim().takeIf { it.isNotBlank() },
        ),
    )
    when (result) {
        is ApiResult.Success -> {
            activeIns.value = null
            successMessage.value = result.message ?: "检验结果已提交。"
            busy.value = false
            loadList(scope, repository, currentStatus, loading, errorMessage, items, loadJob)
        }
        is ApiResult.Error -> {
            errorMessage.value = result.message
            busy.value = false
        }
    }
}

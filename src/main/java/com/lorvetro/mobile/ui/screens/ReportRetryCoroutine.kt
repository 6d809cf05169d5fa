/*
 * Resends one saved report draft by rebuilding the production request from the draft's quantities
 * and defects. The run marks the draft busy and clears earlier feedback. It then sets success or
 * error feedback and calls loadDrafts with the shared list states. On error it first stores the
 * draft back with the error message. It clears the busy mark last.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.DefectInputDto
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ReportRetryCoroutine(
    private val draft: PendingReportDraft,
    private val repository: MesRepository,
    private val busyKey: MutableState<String?>,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val reportDrafts: MutableState<List<PendingReportDraft>>,
    private val exceptionDrafts: MutableState<List<PendingExceptionDraft>>
) {

    suspend fun run() {
        // busyKey holds this draft's idempotency key, so only its row reads as in progress until
        // the reset at the end.
        busyKey.value = draft.idempotencyKey
        feedback.value = null

        // Without itemized defects, book scrap plus rework under the draft's single defect reason
        val defects = draft.defects.ifEmpty {
            val defectReasonId = draft.defectReasonId
            // Blank or unparsable quantities count as 0.0. For example, scrap "2" and rework "1.5"
            // give one defect of "3.5". A null reason id or a total of 0.0 gives no defects.
            val defectQty = (draft.scrapQty.toDoubleOrNull() ?: 0.0) + (draft.reworkQty.toDoubleOrNull() ?: 0.0)
            if (defectReasonId != null && defectQty > 0.0) listOf(DefectInputDto(defectReasonId, defectQty.toString())) else emptyList()
        }

        // A blank quantity goes as "0", as on the first submit.
        val request = ReportProductionRequest(
            goodQty = draft.goodQty.ifBlank { "0" },
            scrapQty = draft.scrapQty.ifBlank { "0" },
            reworkQty = draft.reworkQty.ifBlank { "0" },
            completeTask = draft.completeTask,
            defects = defects,
            remark = draft.remark.ifBlank { null },
            idempotencyKey = draft.idempotencyKey
        )

        // The draft's own idempotency key goes both as an argument and in the request body, so
        // every retry reuses the same key.
        when (val result = repository.reportProduction(draft.dispatchId, draft.idempotencyKey, request)) {
            is ApiResult.Success -> {
                // False marks the feedback as success, and a server message takes precedence over
                // the local text.
                feedback.value = (result.message ?: "报工重试成功（${result.data.report.docNo}）。") to false
                loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
            }
            is ApiResult.Error -> {
                repository.savePendingReportDraft(draft.copy(lastError = result.message, status = "failed"))
                feedback.value = result.message to true
                loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
            }
        }
        busyKey.value = null
    }
}

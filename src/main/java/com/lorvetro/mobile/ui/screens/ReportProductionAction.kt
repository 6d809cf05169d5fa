/*
 * Submits a production report while keeping a local draft, so a failed submit can be retried with
 * the same idempotency key. The draft is saved before the call. Success clears it, updates the
 * task and builds a summary banner. Failure stores the draft marked failed and sends a message
 * back through onDialogResult.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.DefectInputDto
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun reportProductionAction(
    repository: MesRepository,
    draft: PendingReportDraft,
    defects: List<DefectInputDto>,
    currentTask: TaskDto,
    onDialogResult: (String?) -> Unit,
    pendingReportDraft: MutableState<PendingReportDraft?>,
    task: MutableState<TaskDto?>,
    successBanner: MutableState<String?>,
    showReportDialog: MutableState<Boolean>
) {
    // Saving first means the draft and its idempotencyKey are kept even if the call never
    // completes.
    repository.savePendingReportDraft(draft)
    pendingReportDraft.value = draft

    // Blank quantities are sent as "0", and a blank remark is sent as null.
    val request = ReportProductionRequest(
        goodQty = draft.goodQty.ifBlank { "0" },
        scrapQty = draft.scrapQty.ifBlank { "0" },
        reworkQty = draft.reworkQty.ifBlank { "0" },
        completeTask = draft.completeTask,
        defects = defects,
        remark = draft.remark.ifBlank { null },
        idempotencyKey = draft.idempotencyKey
    )

    when (val result = repository.reportProduction(currentTask.id, draft.idempotencyKey, request)) {
        is ApiResult.Success -> {
            pendingReportDraft.value = null
            task.value = result.data.task
            val report = result.data.report
            successBanner.value = buildString {
                // idempotentReplay marks a report the server already held under this key, so the
                // banner names that document instead of a new one.
                append(
                    if (result.data.idempotentReplay) {
                        "已确认原报工单 ${report.docNo}（未重复累计）"
                    } else {
                        "报工已确认 · 单号 ${report.docNo}"
                    }
                )
                append(" · 合格 ${report.goodQty}")
                // Scrap and rework appear only when their text is not exactly "0".
                if (report.scrapQty != "0") append(" · 报废 ${report.scrapQty}")
                if (report.reworkQty != "0") append(" · 返工 ${report.reworkQty}")
                append(" · 剩余可报 ${result.data.task.operation.maxReportableQty}")
            }
            showReportDialog.value = false
            onDialogResult(null)
        }
        is ApiResult.Error -> {
            // The stored draft and the in-memory draft get the same failed copy, which keeps the
            // key for a retry.
            repository.savePendingReportDraft(
                draft.copy(lastError = result.message, status = "failed")
            )
            pendingReportDraft.value = draft.copy(lastError = result.message, status = "failed")
            // Network errors add a note that retrying reuses the request key; other errors are
            // passed on unchanged.
            if (result.isNetworkError) {
                onDialogResult(
                    "${result.message}（已保留请求标识，点击重试不会重复入账）"
                )
            } else {
                onDialogResult(result.message)
            }
        }
    }
}

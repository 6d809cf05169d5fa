/*
 * Builds a click handler that retries a pending exception draft in a coroutine, posts success or
 * failure feedback and reloads both draft lists; on failure the draft is saved again with the
 * returned message so it stays listed for another retry.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ReportExceptionRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.launch

internal fun ResendExceptionDraftAction(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: MesRepository,
    draft: com.lorvetro.mobile.data.model.PendingExceptionDraft,
    busyKey: MutableState<String?>,
    feedback: MutableState<Pair<String, Boolean>?>,
    reportDrafts: MutableState<List<com.lorvetro.mobile.data.model.PendingReportDraft>>,
    exceptionDrafts: MutableState<List<com.lorvetro.mobile.data.model.PendingExceptionDraft>>
): () -> Unit {
    return {
        scope.launch {
            // The idempotency key marks which draft is in flight, and old feedback is cleared
            // before the new result arrives.
            busyKey.value = draft.idempotencyKey
            feedback.value = null
            when (val resp = repository.reportException(draft.dispatchId, draft.idempotencyKey, ReportExceptionRequest(draft.type, draft.description, draft.idempotencyKey))) {
                is ApiResult.Success -> {
                    // Second element false marks success; the fixed text is used only when the
                    // response has no message.
                    feedback.value = (resp.message ?: "异常重试上报成功。") to false
                    loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
                }
                is ApiResult.Error -> {
                    // Keep the draft, recording the latest failure message
                    repository.savePendingExceptionDraft(draft.copy(lastError = resp.message, status = "failed"))
                    feedback.value = resp.message to true
                    loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
                }
            }
            // Runs after either branch, so the busy marker always clears.
            busyKey.value = null
        }
    }
}

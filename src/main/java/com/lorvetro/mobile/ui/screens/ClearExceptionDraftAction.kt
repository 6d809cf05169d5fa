/*
 * Builds a click handler that, in a coroutine, deletes the pending exception draft stored under
 * its dispatch id and then reloads both draft lists so the screen stops showing it.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.launch

internal fun ClearExceptionDraftAction(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: MesRepository,
    draft: com.lorvetro.mobile.data.model.PendingExceptionDraft,
    reportDrafts: MutableState<List<com.lorvetro.mobile.data.model.PendingReportDraft>>,
    exceptionDrafts: MutableState<List<com.lorvetro.mobile.data.model.PendingExceptionDraft>>
): () -> Unit {
    return {
        scope.launch {
            repository.clearPendingExceptionDraft(draft.dispatchId)
            // Reload starts only after the delete call returns.
            loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
        }
    }
}

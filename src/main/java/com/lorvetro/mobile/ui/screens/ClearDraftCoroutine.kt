/*
 * Deletes the stored report draft for the draft's dispatchId, then calls loadDrafts with the
 * shared list states. Because the delete is a suspending call that finishes first, the load always
 * runs after the removal.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ClearDraftCoroutine(
    private val repository: MesRepository,
    private val draft: PendingReportDraft,
    private val scope: CoroutineScope,
    private val reportDrafts: MutableState<List<PendingReportDraft>>,
    private val exceptionDrafts: MutableState<List<PendingExceptionDraft>>
) {

    suspend fun run() {
        repository.clearPendingReportDraft(draft.dispatchId)
        loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
    }
}

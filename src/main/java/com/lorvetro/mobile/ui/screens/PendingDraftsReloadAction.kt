/*
 * Wraps a call to loadDrafts as a no-argument function object. It holds the scope, the repository
 * and both draft-list states, so a caller can trigger the call without passing them again.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class PendingDraftsReloadAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val reportDrafts: MutableState<List<PendingReportDraft>>,
    private val exceptionDrafts: MutableState<List<PendingExceptionDraft>>
) : () -> Unit {

    override fun invoke() {
        loadDrafts(scope, repository, reportDrafts, exceptionDrafts)
    }
}

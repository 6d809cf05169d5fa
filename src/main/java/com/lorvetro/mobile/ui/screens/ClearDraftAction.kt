/*
 * Exposes clearing one report draft as a no-argument callback. Each invocation launches
 * ClearDraftCoroutine in the held scope, so the caller does not wait for the repository delete.
 * The same scope is passed on to the coroutine for its loadDrafts call.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearDraftAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val draft: PendingReportDraft,
    private val reportDrafts: MutableState<List<PendingReportDraft>>,
    private val exceptionDrafts: MutableState<List<PendingExceptionDraft>>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            ClearDraftCoroutine(repository, draft, scope, reportDrafts, exceptionDrafts).run()
        }
    }
}

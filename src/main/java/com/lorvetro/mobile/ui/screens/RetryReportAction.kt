/*
 * Exposes a report retry as a no-argument callback. Each call launches a new coroutine in the held
 * scope, which builds a ReportRetryCoroutine from the draft and the shared states and runs it.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryReportAction(
    private val scope: CoroutineScope,
    private val draft: PendingReportDraft,
    private val repository: MesRepository,
    private val busyKey: MutableState<String?>,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reportDrafts: MutableState<List<PendingReportDraft>>,
    private val exceptionDrafts: MutableState<List<PendingExceptionDraft>>
) : () -> Unit {

    override fun invoke() {
        // invoke returns at once, and the busy and feedback states change later as the coroutine
        // runs.
        scope.launch {
            ReportRetryCoroutine(draft, repository, busyKey, feedback, scope, reportDrafts, exceptionDrafts).run()
        }
    }
}

/*
 * Turns an expense-claim approval into a plain () -> Unit so it can be passed straight to a button
 * as its click handler. Each call launches a new coroutine in the given scope and runs a fresh
 * BusinessHubApproveBlock built from the held fields. The same scope is handed on, so the list
 * reload that follows an approval also runs there.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class BusinessHubApproveClick(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val claim: ExpenseClaimDto,
    private val successMessage: MutableState<String>,
    private val currentKey: String,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val expenses: MutableState<List<ExpenseClaimDto>>,
    private val pos: MutableState<List<PurchaseOrderSummaryDto>>,
    private val sos: MutableState<List<SalesOrderSummaryDto>>,
    private val directory: MutableState<List<OfficeDirectoryItemDto>>,
    private val knowledge: MutableState<List<OfficeKnowledgeItemDto>>,
    private val loadJob: MutableState<Job?>
) : () -> Unit {
    /**
     * Returns at once, before the approval runs. Nothing here stops repeated calls, so every click
     * launches its own coroutine and sends its own approval request for the same claim id.
     */
    override fun invoke() {
        scope.launch {
            // The block is built inside the coroutine and dropped after its invoke finishes, so it
            // keeps no state from one click to the next.
            BusinessHubApproveBlock(
                repository = repository,
                claim = claim,
                successMessage = successMessage,
                scope = scope,
                currentKey = currentKey,
                loading = loading,
                errorMessage = errorMessage,
                expenses = expenses,
                pos = pos,
                sos = sos,
                directory = directory,
                knowledge = knowledge,
                loadJob = loadJob
            ).invoke()
        }
    }
}

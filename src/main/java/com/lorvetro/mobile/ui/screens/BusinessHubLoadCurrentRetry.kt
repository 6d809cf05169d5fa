/*
 * A second no-argument callback with the same behaviour as BusinessHubLoadCurrentAction. It stores
 * the scope, repository, key and shared MutableState holders, and forwards them unchanged to
 * loadCurrent on every call.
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

/** 与 [BusinessHubLoadCurrentAction] 同逻辑的另一入口：以当前 key 调用 `loadCurrent`。 */
internal class BusinessHubLoadCurrentRetry(
    private val scope: CoroutineScope,
    private val currentKey: String,
    private val repository: MesRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val expenses: MutableState<List<ExpenseClaimDto>>,
    private val pos: MutableState<List<PurchaseOrderSummaryDto>>,
    private val sos: MutableState<List<SalesOrderSummaryDto>>,
    private val directory: MutableState<List<OfficeDirectoryItemDto>>,
    private val knowledge: MutableState<List<OfficeKnowledgeItemDto>>,
    private val loadJob: MutableState<Job?>,
) : () -> Unit {
    /**
     * The holder references themselves are passed, not their current values, so anything
     * loadCurrent assigns to loading, errorMessage or the lists is seen by every composable that
     * reads those same states.
     */
    override fun invoke() {
        // Calling it twice runs loadCurrent twice with the same key.
        loadCurrent(
            scope = scope,
            currentKey = currentKey,
            repository = repository,
            loading = loading,
            errorMessage = errorMessage,
            expenses = expenses,
            pos = pos,
            sos = sos,
            directory = directory,
            knowledge = knowledge,
            loadJob = loadJob,
        )
    }
}

/*
 * Wraps one call to loadCurrent as a no-argument callback, so a screen can pass it to any slot
 * that takes () -> Unit. The constructor captures the coroutine scope, repository, key and the
 * shared MutableState holders for loading, error text and the five lists. Each call forwards
 * exactly these, so repeated calls reload the same key into the same state objects.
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

/** 以当前 key 调用 `loadCurrent` 重新加载数据的回调。 */
internal class BusinessHubLoadCurrentAction(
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
     * The key is fixed at construction, so reloading a different key needs a new instance.
     */
    override fun invoke() {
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

/*
 * Turns the start-stock-count request into a no-argument callable that a UI element can hold as
 * its handler. Each call launches a new coroutine in the given scope, and that coroutine runs
 * startStockCountAndReload with the stored count and state holders. Two quick calls therefore start
 * two separate requests.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The count is fixed when the action is built, so every invocation acts on that same count's id.
 */
class StartStockCountAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val count: StockCountDto,
    private val busy: MutableState<Boolean>,
    private val successMessage: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val selectedTab: MutableIntState,
    private val receipts: MutableState<List<WarehouseDocumentDto>>,
    private val issues: MutableState<List<WarehouseDocumentDto>>,
    private val stockCounts: MutableState<List<StockCountDto>>,
) : () -> Unit {
    /**
     * It returns right after launching and gives the caller no result or Job.
     */
    override fun invoke() {
        scope.launch {
            // The same scope is passed along, and the request forwards it to loadCurrentTab after
            // a success.
            startStockCountAndReload(
                repository = repository,
                count = count,
                busy = busy,
                successMessage = successMessage,
                scope = scope,
                loading = loading,
                errorMessage = errorMessage,
                selectedTab = selectedTab,
                receipts = receipts,
                issues = issues,
                stockCounts = stockCounts,
            )
        }
    }
}

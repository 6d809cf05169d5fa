/*
 * Packages the submit-for-review request as a callable with no arguments. Invoking it launches a
 * coroutine in the supplied scope that calls submitStockCountAndReload with the stored count and all
 * shared state. The call returns before the request finishes.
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
 * All state holders are the screen's own objects, so the request's writes show up directly in the
 * screen.
 */
class SubmitStockCountAction(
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
     * Each call starts an independent coroutine, and no handle is kept.
     */
    override fun invoke() {
        scope.launch {
            // Passing the scope lets the request hand loadCurrentTab a scope tied to this same
            // lifetime.
            submitStockCountAndReload(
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

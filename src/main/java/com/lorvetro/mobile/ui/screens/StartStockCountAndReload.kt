/*
 * Runs the start-stock-count call for one count and reports the outcome through shared Compose
 * state. The busy flag covers the whole operation. A success sets the success message and hands
 * the tab and list states to loadCurrentTab. An error only sets the error message.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * This is a suspend function, so it must run inside a coroutine; StartStockCountAction launches
 * it. Only count.id reaches the repository.
 */
suspend fun startStockCountAndReload(
    repository: MesRepository,
    count: StockCountDto,
    busy: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedTab: MutableIntState,
    receipts: MutableState<List<WarehouseDocumentDto>>,
    issues: MutableState<List<WarehouseDocumentDto>>,
    stockCounts: MutableState<List<StockCountDto>>,
) {
    // It is set before the suspending call, so busy reads true for as long as the request is
    // pending.
    busy.value = true
    when (val result = repository.startStockCount(count.id)) {
        is ApiResult.Success -> {
            // The server's text is used when present; the fixed message applies only when
            // result.message is null.
            successMessage.value = result.message ?: "盘点已开始。"
            loadCurrentTab(
                scope = scope,
                repository = repository,
                loading = loading,
                errorMessage = errorMessage,
                selectedTab = selectedTab,
                receipts = receipts,
                issues = issues,
                stockCounts = stockCounts,
            )
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
    // Both branches reach this line, so busy is cleared after either a Success or an Error.
    busy.value = false
}

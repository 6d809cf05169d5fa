/*
 * Sends one stock count for review and reflects the result in shared Compose state. Busy is
 * raised, the suspending submit call runs, and then the result decides what happens. A success
 * stores a message and hands the tab and lists to loadCurrentTab. An error stores the server's
 * error text.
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
 * Must be called from a coroutine; SubmitStockCountAction provides one. Of the count, only its id
 * is used.
 */
suspend fun submitStockCountAndReload(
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
    // It is raised before the call, so it stays true during the network wait and the refresh
    // hand-off.
    busy.value = true
    when (val result = repository.submitStockCount(count.id)) {
        is ApiResult.Success -> {
            // The fixed text is a fallback for when the server sends no message.
            successMessage.value = result.message ?: "已提交复核。"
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
    // Runs after either outcome of the when, so busy always returns to false at the end of a
    // returned result.
    busy.value = false
}

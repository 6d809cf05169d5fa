/*
 * Approves and posts one stock count, then updates shared Compose state to match. The order is the
 * same as in the other stock-count requests: raise busy, await the repository, report the outcome,
 * and after a success hand the tab and list states to loadCurrentTab.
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
 * This is a suspend function, so it must be launched from a coroutine. Only count.id goes to
 * approveStockCount.
 */
suspend fun approveStockCountAndReload(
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
    // It is set before the await, so busy is true for the whole approval call.
    busy.value = true
    when (val result = repository.approveStockCount(count.id)) {
        is ApiResult.Success -> {
            // The server message is preferred, and the fixed text is shown only when it is null.
            successMessage.value = result.message ?: "盘点已过账。"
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
    // Both branches fall through to this line, so busy is cleared after success or error alike.
    busy.value = false
}

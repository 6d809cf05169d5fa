/*
 * Posts one warehouse issue document and reports the result through the caller's state holders. It
 * does the same steps as the receipt action but as a suspend function, so the caller must already
 * be inside a coroutine. On success it sets a message and reloads the current tab, and on error it
 * sets only the error message.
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
 * scope is not used for the post itself; it is only handed on to loadCurrentTab for the reload.
 */
internal suspend fun postWarehouseIssueAndReload(
    repository: MesRepository,
    doc: WarehouseDocumentDto,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    selectedTab: MutableIntState,
    receipts: MutableState<List<WarehouseDocumentDto>>,
    issues: MutableState<List<WarehouseDocumentDto>>,
    stockCounts: MutableState<List<StockCountDto>>,
) {
    busy.value = true
    errorMessage.value = null
    when (val r = repository.postWarehouseIssue(doc.id)) {
        is ApiResult.Success -> {
            // A message from the server wins; otherwise the fallback names the issue by its docNo.
            successMessage.value = r.message ?: "出库单 ${doc.docNo} 已过账。"
            loadCurrentTab(
                scope,
                repository,
                loading,
                errorMessage,
                selectedTab,
                receipts,
                issues,
                stockCounts,
            )
        }
        is ApiResult.Error -> errorMessage.value = r.message
    }
    // Reset on both outcomes, after any reload call has returned.
    busy.value = false
}

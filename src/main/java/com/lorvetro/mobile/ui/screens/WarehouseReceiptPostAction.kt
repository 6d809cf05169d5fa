/*
 * Posts one warehouse receipt and reports the result through Compose state holders owned by the
 * caller. Invoking it launches a coroutine in the given scope and calls the repository post with
 * the document id. On success it sets a message and reloads the current tab through
 * loadCurrentTab, passing along the loading, tab and list states. On error it only sets the error
 * message, and the busy flag brackets both outcomes.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because it implements () -> Unit, an instance can be passed directly wherever a no-argument
 * callback such as a click handler is expected.
 */
internal class WarehouseReceiptPostAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val doc: WarehouseDocumentDto,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val receipts: MutableState<List<WarehouseDocumentDto>>,
    private val issues: MutableState<List<WarehouseDocumentDto>>,
    private val stockCounts: MutableState<List<StockCountDto>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            // Clears any earlier error before posting, so an old message can't show next to a new
            // success.
            errorMessage.value = null
            when (val r = repository.postWarehouseReceipt(doc.id)) {
                is ApiResult.Success -> {
                    // A message from the server takes precedence; otherwise the fallback names the
                    // document by its docNo.
                    successMessage.value = r.message ?: "入库单 ${doc.docNo} 已过账。"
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
            // Runs after either branch, and on success only after loadCurrentTab has returned.
            busy.value = false
        }
    }
}

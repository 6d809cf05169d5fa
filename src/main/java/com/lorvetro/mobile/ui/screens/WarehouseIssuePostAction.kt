/*
 * Wraps a warehouse-document request as a no-argument callable that a button or similar UI element
 * can take as its click handler. Calling it starts a coroutine in the given scope and returns at
 * once. The coroutine passes the document and every shared state holder to
 * postWarehouseIssueAndReload.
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
 * The constructor receives the screen's own state objects by reference, so any write the request
 * makes to busy, the messages, the tab index or the three lists lands in the screen's state.
 */
class WarehouseIssuePostAction(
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
    /**
     * Nothing is returned, so the caller cannot wait for or cancel this one request.
     */
    override fun invoke() {
        scope.launch {
            // The scope is passed on as well as launched in, so work the request starts shares the
            // same lifetime.
            postWarehouseIssueAndReload(
                repository = repository,
                doc = doc,
                busy = busy,
                errorMessage = errorMessage,
                successMessage = successMessage,
                scope = scope,
                loading = loading,
                selectedTab = selectedTab,
                receipts = receipts,
                issues = issues,
                stockCounts = stockCounts,
            )
        }
    }
}

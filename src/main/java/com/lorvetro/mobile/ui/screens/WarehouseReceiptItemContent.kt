/*
 * Renders one row of a lazy warehouse-document list: it looks up the document by index, builds a
 * click handler and passes both to WarehouseDocCard. Every row gets the same busy, message,
 * loading, tab and list holders, so all rows share that screen state.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

internal class WarehouseReceiptItemContent(
    private val items: List<WarehouseDocumentDto>,
    private val coroutineScope: CoroutineScope,
    private val repository: MesRepository,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val receipts: MutableState<List<WarehouseDocumentDto>>,
    private val issues: MutableState<List<WarehouseDocumentDto>>,
    private val stockCounts: MutableState<List<StockCountDto>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val document = items[index]
        // Reading busy.value during composition makes the row recompose whenever the busy flag
        // changes.
        val isBusy = busy.value
        // Keyed on scope, repository and document, so the handler is reused across recompositions
        // until one of them changes.
        val onClick = remember(coroutineScope, repository, document) {
            WarehouseReceiptPostAction(coroutineScope, repository, document, busy, errorMessage, successMessage, loading, selectedTab, receipts, issues, stockCounts)
        }
        
        WarehouseDocCard(document, isBusy, onClick)
    }
}

/*
 * Draws one warehouse document row of a lazy list as a card whose click handler is a
 * WarehouseIssuePostAction built from the shared screen state. The state holders come from the
 * screen and are only handed on here, so the action writes to the same objects the screen
 * observes. The list calls invoke for each row, and the handler stays cached in the composition
 * until scope, repository or the document changes.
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

class WarehouseIssueItemContent(
    private val items: List<WarehouseDocumentDto>,
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val busyState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val successMessageState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val selectedTabState: MutableIntState,
    private val receiptsState: MutableState<List<WarehouseDocumentDto>>,
    private val issuesState: MutableState<List<WarehouseDocumentDto>>,
    private val stockCountsState: MutableState<List<StockCountDto>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val doc = this.items[index]
        // busy is read during composition, so a change to busyState redraws this row.
        val busy = busyState.value
        // A new action is built only when scope, repository or doc is a different instance;
        // the state holders are not checked, so a change to them alone does not rebuild it.
        val onClick = remember(scope, repository, doc) {
            WarehouseIssuePostAction(
                scope, repository, doc, busyState, errorMessageState, successMessageState,
                loadingState, selectedTabState, receiptsState, issuesState, stockCountsState
            )
        }
        // The card gets the document, the busy flag and the cached handler as its click
        // callback.
        WarehouseDocCard(doc, busy, onClick)
    }

}

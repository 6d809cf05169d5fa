/*
 * Builds the item-content lambda that a lazy list calls for each expense claim. Each claim is
 * wrapped in a rounded, bordered surface card. The lambda looks up the claim by index. It passes
 * the coroutine scope, the repository, the current key and every screen state holder straight on
 * to BusinessHubClaimCard without reading them itself.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope

/**
 * The return type is a LazyItemScope extension that takes an index, the shape the itemContent of
 * items(count) expects. The index must lie within items, or items[index] throws.
 */
internal fun ExpenseClaimItemContent(
    items: List<ExpenseClaimDto>,
    scope: CoroutineScope,
    repository: MesRepository,
    currentKey: String,
    successMessage: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    expenses: androidx.compose.runtime.MutableState<List<ExpenseClaimDto>>,
    pos: androidx.compose.runtime.MutableState<List<PurchaseOrderSummaryDto>>,
    sos: androidx.compose.runtime.MutableState<List<SalesOrderSummaryDto>>,
    directory: androidx.compose.runtime.MutableState<List<OfficeDirectoryItemDto>>,
    knowledge: androidx.compose.runtime.MutableState<List<OfficeKnowledgeItemDto>>,
    loadJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, MesColors.border)
    ) {
        // Each MutableState is handed over as the same object the caller holds, so writes made
        // inside the card content change the caller's state.
        BusinessHubClaimCard(item, scope, repository, currentKey, successMessage, loading, errorMessage, expenses, pos, sos, directory, knowledge, loadJob)(this)
    }
}

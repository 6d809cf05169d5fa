/*
 * Draws one stock count row of a lazy list as a full-width outlined card whose body is a
 * StockCountCardContent built from the count and the shared screen state. Unlike the warehouse
 * document row, nothing is cached with remember here. The card colors, border and shape are made
 * again on each run.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope

class StockCountItem(
    private val items: List<StockCountDto>,
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val busyState: MutableState<Boolean>,
    private val successMessageState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val selectedTabState: MutableIntState,
    private val receiptsState: MutableState<List<WarehouseDocumentDto>>,
    private val issuesState: MutableState<List<WarehouseDocumentDto>>,
    private val stockCountsState: MutableState<List<StockCountDto>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // sc is the stock count shown in this row.
        val sc = items[index]
        // Only the container color is chosen here, and it comes from the theme surface.
        // A 1 dp border in the theme border color and 14 dp rounded corners outline every
        // count card.
        Card(
            Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), CardDefaults.cardColors(MesColors.surface),
            border = BorderStroke(1.dp, MesColors.border),
        ) {
            StockCountCardContent(
                sc, scope, repository, busyState, successMessageState, loadingState,
                errorMessageState, selectedTabState, receiptsState, issuesState, stockCountsState
            )
        }
    }

}

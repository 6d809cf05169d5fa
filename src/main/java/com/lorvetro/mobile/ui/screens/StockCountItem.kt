/*
 * Draws one stock count row of a lazy list as a full-width outlined card whose body is a
 * StockCountCardContent built from the count and the shared screen state. Unlike the warehouse
 * document row, nothing is cached with remember here. The card colors, border and shape are made
 * again on each run. The content is wrapped with rememberComposableLambda under a fixed key, so
 * the row keeps a stable lambda instance while its content is updated. Change flags for the item
 * scope and the index decide whether the row is drawn or skipped.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Mark whether the item scope and index changed since the last composition
        var dirty = changed
        // If the caller gave no flag for itemScope, it is checked here: 4 if it changed, 2 if not.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        // The index is flagged the same way: 32 if it changed, 16 if not.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless both inputs are flagged unchanged; otherwise the composer skips to
        // the end of the row's group.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // sc is the stock count shown in this row.
            val sc = items[index]
            composer.startReplaceGroup(-1385820397)
            sourceInformation(composer, "C*192@8750L46,196@9042L4417,191@8690L4769:WarehouseScreen.kt#f7z5dz")
            // Only the container color is chosen here, and it comes from the theme surface.
            val col = CardDefaults.cardColors(
                MesColors.surface, Color.Unspecified, Color.Unspecified, Color.Unspecified, composer, 0, 14
            )
            // A 1 dp border in the theme border color and 14 dp rounded corners outline every
            // count card.
            val border = BorderStroke(1.0f.dp, MesColors.border)
            val shape = RoundedCornerShape(14.0f.dp)
            // The card fills the row width, and its fourth argument is passed as null.
            Card(
                Modifier.fillMaxWidth(), shape, col, null, border,
                rememberComposableLambda(
                    -1003029215, true,
                    StockCountCardContent(
                        sc, scope, repository, busyState, successMessageState, loadingState,
                        errorMessageState, selectedTabState, receiptsState, issuesState, stockCountsState
                    ),
                    composer, 54
                ),
                composer, 196614, 8
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}

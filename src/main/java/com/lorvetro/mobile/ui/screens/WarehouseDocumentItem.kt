/*
 * Draws one warehouse document row of a lazy list as a card whose click handler is a
 * WarehouseDocumentAction built from the shared screen state. The state holders come from the
 * screen and are only handed on here, so the action writes to the same objects the screen
 * observes. The composer calls invoke for each row. Change flags decide whether the row is drawn
 * or skipped, and the handler stays cached in the composition until scope, repository or the
 * document changes.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope

class WarehouseDocumentItem(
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Mark whether the item scope and index changed since the last composition
        var dirty = changed
        // If the caller gave no flag for itemScope (bits under mask 6 are clear), the composer is
        // asked directly: 4 marks it changed and 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        // The same check for the index under mask 48: 32 means changed and 16 unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the flags report both inputs unchanged; in that case the row's
        // group is skipped in the else branch.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val doc = this.items[index]
            composer.startReplaceGroup(-146095697)
            sourceInformation(composer, "C*144@6170L808,141@6023L986:WarehouseScreen.kt#f7z5dz")
            // busy is read during composition, so a change to busyState redraws this row.
            val busy = busyState.value
            sourceInformationMarkerStart(composer, 549481090, "CC(remember):WarehouseScreen.kt#9igjgp")
            // A new action is built only when scope, repository or doc is a different instance;
            // the state holders are not checked, so a change to them alone does not rebuild it.
            val invalid = composer.changedInstance(scope) or composer.changedInstance(repository) or
                composer.changedInstance(doc)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on the first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = WarehouseDocumentAction(
                    scope, repository, doc, busyState, errorMessageState, successMessageState,
                    loadingState, selectedTabState, receiptsState, issuesState, stockCountsState
                )
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The card gets the document, the busy flag and the cached handler as its click
            // callback.
            WarehouseDocCard(doc, busy, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}

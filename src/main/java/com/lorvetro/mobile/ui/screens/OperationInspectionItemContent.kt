/*
 * Draws each row of an inspection lazy list. The item at the index is cast to
 * OperationInspectionItemDto and shown in a bordered, full-width card. The card's click handler
 * and its content are handed the same seven mutable state holders.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.ui.theme.MesColors

// Renders one inspection operation as a clickable card; clicking it makes the operation active.
internal class OperationInspectionItemContent(
    private val items: List<*>,
    private val activeOp: MutableState<OperationInspectionItemDto?>,
    private val acceptedQty: MutableState<String>,
    private val rejectedQty: MutableState<String>,
    private val reworkQty: MutableState<String>,
    private val remark: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every element of items must be an OperationInspectionItemDto, or this cast throws
        // ClassCastException.
        val op = items[index] as OperationInspectionItemDto
        val onClick =
            remember(op) {
                OperationInspectionCardClick(
                    op,
                    activeOp,
                    acceptedQty,
                    rejectedQty,
                    reworkQty,
                    remark,
                    idempotencyKey,
                )
            }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MesColors.surface),
            border = BorderStroke(1.dp, MesColors.border),
        ) {
            // Gets the same state holders as the click handler, so both act on one shared set of
            // values.
            OperationInspectionCardContent(
                op,
                activeOp,
                acceptedQty,
                rejectedQty,
                reworkQty,
                remark,
                idempotencyKey,
            ).run { Content() }
        }
    }
}

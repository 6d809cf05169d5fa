/*
 * Renders each incoming inspection in a lazy list as a full-width, rounded, bordered card that can
 * be tapped. The card's click action and its body receive the same shared state holders: the
 * active inspection, the accepted and rejected quantities, the reject reason, the remark and the
 * idempotency key. Both therefore read and write one set of values.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.ui.theme.MesColors

/**
 * LazyColumn items 的 content：为每条来料检验渲染一张可点击的卡片。
 */
internal class IncomingInspectionItemContent(
    private val items: List<IncomingInspectionDto>,
    private val activeIns: MutableState<IncomingInspectionDto?>,
    private val acceptedQty: MutableState<String>,
    private val rejectedQty: MutableState<String>,
    private val rejectReason: MutableState<String>,
    private val remark: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid position in items, or the lookup throws.
        val ins = items[idx]
        // Remembered with ins as the only key, so the action is rebuilt when the inspection at
        // this slot changes, not when the state holders change.
        val onClick = remember(ins) { IncomingInspectionCardClick(ins, activeIns, acceptedQty, rejectedQty, rejectReason, remark, idempotencyKey) }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MesColors.surface),
            border = BorderStroke(1.dp, MesColors.border),
        ) {
            // Gets the same holders as onClick, so a click's writes show in the card body.
            IncomingInspectionCardContent(ins, activeIns, acceptedQty, rejectedQty, rejectReason, remark, idempotencyKey).run { Content() }
        }
    }
}

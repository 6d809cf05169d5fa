/*
 * Renders one incoming-inspection card with a header row showing the document number, source kind
 * and a colored status pill, then the product name, an optional source/supplier/customer line and
 * the quantity totals. If the inspection can still be recorded, it adds a full-width button whose
 * click handler is built from this inspection and the form state holders. The caller creates those
 * holders and passes them in, so the card and the rest of the screen share the same form values.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

/**
 * Holds the inspection shown on the card and the MutableState holders handed to the record
 * button's click handler; the card's own rendering never reads or writes those holders.
 */
internal class IncomingInspectionCardContent(
    private val dto: IncomingInspectionDto,
    private val activeIns: MutableState<IncomingInspectionDto?>,
    private val acceptedQty: MutableState<String>,
    private val rejectedQty: MutableState<String>,
    private val rejectReason: MutableState<String>,
    private val remark: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
) {
    /**
     * Declared on ColumnScope, so it must be called inside a parent Column; it adds its own padded
     * inner Column with 6 dp gaps.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${dto.docNo} · ${dto.sourceKindLabel}",
                    color = MesColors.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Only the status value completed gets the success colors; every other status,
                // including unexpected ones, gets the warning colors.
                StatusPill(
                    dto.statusLabel,
                    if (dto.status == "completed") MesColors.success else MesColors.warning,
                    if (dto.status == "completed") MesColors.successBg else MesColors.warningBg,
                )
            }
            Text(dto.productDisplayName, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Null parts are dropped before joining: with only a supplier name the line is just
            // that name, and with all three null the result is empty, so the check below skips the
            // line.
            val meta = listOfNotNull(
                dto.sourceNo?.let { "来源 $it" },
                dto.supplierName,
                dto.customerName,
            ).joinToString(" · ")
            if (meta.isNotBlank()) {
                Text(
                    meta,
                    color = MesColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Text(
                "送检 ${dto.receivedQty} · 合格 ${dto.acceptedQty} · 不合格 ${dto.rejectedQty} · 待检 ${dto.remainingQty} ${dto.unitName}",
                color = MesColors.textSecondary,
                fontSize = 12.sp,
            )
            if (dto.canRecord) {
                // Keyed on dto alone, so the handler is rebuilt when the inspection changes but
                // reused across recompositions; the state holders are not keys, so the caller must
                // keep passing the same holders.
                val onRecord = remember(dto) {
                    IncomingInspectionRecordClick(
                        dto,
                        activeIns,
                        acceptedQty,
                        rejectedQty,
                        rejectReason,
                        remark,
                        idempotencyKey,
                    )
                }
                OutlinedButton(
                    onClick = onRecord,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                ) { Text("录入检验结果", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
            }
        }
    }
}

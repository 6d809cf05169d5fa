/*
 * Shows one operation awaiting inspection as a card: a header with the work order's document
 * number, the operation's display name and an awaiting-quantity pill; then the product name and
 * inspection requirement when present; then running totals, and a record button when the operation
 * allows recording. The class holds no state of its own. It writes into MutableState holders owned
 * by the caller, which lets the screen's recording form and submitOperationInspection act on this
 * operation. Content has ColumnScope as its receiver, so it can only be called inside a Column.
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

import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

/**
 * Every constructor holder except op is shared with the screen. The card only ever writes them and
 * never reads them, so whatever the screen shows follows the last card whose button was pressed.
 */
class OperationInspectionCardContent(
    private val op: OperationInspectionItemDto,
    private val activeOp: MutableState<OperationInspectionItemDto?>,
    private val acceptedQty: MutableState<String>,
    private val rejectedQty: MutableState<String>,
    private val reworkQty: MutableState<String>,
    private val remark: MutableState<String>,
    private val idempotencyKey: MutableState<String>
) {

    @Composable
    fun ColumnScope.Content() {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // If workOrder or docNo is null, orEmpty yields an empty string, so the header
                    // starts with " · " followed by the display name.
                    Text(
                        "${op.workOrder?.docNo.orEmpty()} · ${op.displayName}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = MesColors.primary,
                    )
                    // The pill shows awaitingInspectionQty exactly as the model provides it, with
                    // no formatting.
                    StatusPill("待检 ${op.awaitingInspectionQty}", MesColors.warning, MesColors.warningBg)
                }
                // The product line appears only when a work order exists and its product name has
                // visible text. A name that is only spaces is hidden.
                op.workOrder?.productDisplayName?.takeIf { it.isNotBlank() }?.let {
                    Text(it, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                // The inspection requirement follows the same rule: a null, empty or
                // whitespace-only value drops the line entirely.
                op.inspectionRequirement?.takeIf { it.isNotBlank() }?.let {
                    Text("检验标准：$it", fontSize = 12.sp, color = MesColors.info)
                }
                // These totals come from op, not from the form inputs. They change only when the
                // list is reloaded with a new op.
                Text(
                    "已放行 ${op.acceptedQty} · 报废 ${op.inspectionRejectedQty} · 返工 ${op.reworkQty}",
                    fontSize = 12.sp,
                    color = MesColors.textSecondary,
                )
                // When canRecord is false the button is not rendered at all, so this card gives no
                // way to select the operation.
                if (op.canRecord) {
                    OutlinedButton(
                        // Selects this operation for recording, pre-filled with the awaiting quantity and a fresh idempotency key
                        onClick = remember(op) { OperationInspectionRecordClick(op, activeOp, acceptedQty, rejectedQty, reworkQty, remark, idempotencyKey) },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        content = OperationInspectionsScreenSingletons.recordButtonText,
                    )
                }
            }
    }
}

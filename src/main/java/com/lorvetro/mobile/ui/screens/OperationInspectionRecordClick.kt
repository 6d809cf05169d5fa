/*
 * Sets the given inspection item as active and overwrites the form's Compose states with starting
 * values, usable as any () -> Unit callback.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import java.util.UUID

/** Switches to the given item and resets every form field including a fresh idempotency key. */
internal class OperationInspectionRecordClick(
    private val op: OperationInspectionItemDto,
    private val activeOp: MutableState<OperationInspectionItemDto?>,
    private val acceptedQty: MutableState<String>,
    private val rejectedQty: MutableState<String>,
    private val reworkQty: MutableState<String>,
    private val remark: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        activeOp.value = op
        // Copies the item's awaiting quantity string unchanged; for awaiting "8" the form opens at
        // 8 accepted, 0 rejected, 0 rework.
        acceptedQty.value = op.awaitingInspectionQty
        rejectedQty.value = "0"
        reworkQty.value = "0"
        remark.value = ""
        idempotencyKey.value = UUID.randomUUID().toString()
    }
}

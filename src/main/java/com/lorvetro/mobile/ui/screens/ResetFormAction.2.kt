/*
 * Makes one inspection item the active one and refills the shared form states for it; callers pass
 * the instance wherever a () -> Unit callback is expected.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import java.util.UUID

/** Switches to the given item and resets every form field including a fresh idempotency key. */
internal class ResetFormAction(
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
        // Defaults to the whole awaiting quantity: awaiting "12" gives accepted "12", rejected
        // "0", rework "0".
        acceptedQty.value = op.awaitingInspectionQty
        rejectedQty.value = "0"
        reworkQty.value = "0"
        remark.value = ""
        idempotencyKey.value = UUID.randomUUID().toString()
    }
}

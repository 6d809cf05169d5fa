/*
 * Selects an inspection and resets the form's input state for it, as a no-argument callback. Every
 * field written is a MutableState owned by the caller, so anything reading those states sees the
 * reset.
 */
package com.lorvetro.mobile.ui.screens

/**
 * IncomingInspectionsScreen 中選取檢驗單並重設表單欄位的動作
 */
internal class IncomingInspectionRecordClick(
    private val ins: com.lorvetro.mobile.data.model.IncomingInspectionDto,
    private val activeIns: androidx.compose.runtime.MutableState<com.lorvetro.mobile.data.model.IncomingInspectionDto?>,
    private val acceptedQty: androidx.compose.runtime.MutableState<String>,
    private val rejectedQty: androidx.compose.runtime.MutableState<String>,
    private val rejectReason: androidx.compose.runtime.MutableState<String>,
    private val remark: androidx.compose.runtime.MutableState<String>,
    private val idempotencyKey: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    /**
     * Repeated calls for one inspection always restore the same field values; only the idempotency
     * key differs each time.
     */
    override fun invoke() {
        activeIns.value = ins
        // The accepted quantity starts at the inspection's remaining quantity, with zero rejected.
        acceptedQty.value = ins.remainingQty
        rejectedQty.value = "0"
        rejectReason.value = ""
        remark.value = ""
        // 每次開啟表單都產生新的冪等鍵
        idempotencyKey.value = java.util.UUID.randomUUID().toString()
    }
}

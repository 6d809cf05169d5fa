/*
 * Makes an inspection the active one and restores the form's default inputs, writing only into
 * MutableState holders passed in by the caller.
 */
package com.lorvetro.mobile.ui.screens

/**
 * IncomingInspectionsScreen 中選取檢驗單並重設表單欄位的動作
 */
internal class IncomingInspectionCardClick(
    private val ins: com.lorvetro.mobile.data.model.IncomingInspectionDto,
    private val activeIns: androidx.compose.runtime.MutableState<com.lorvetro.mobile.data.model.IncomingInspectionDto?>,
    private val acceptedQty: androidx.compose.runtime.MutableState<String>,
    private val rejectedQty: androidx.compose.runtime.MutableState<String>,
    private val rejectReason: androidx.compose.runtime.MutableState<String>,
    private val remark: androidx.compose.runtime.MutableState<String>,
    private val idempotencyKey: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    /**
     * The active inspection is set before the fields are cleared, all within one invocation; each
     * call also yields a fresh random idempotency key.
     */
    override fun invoke() {
        activeIns.value = ins
        // Accepting the whole remaining quantity and rejecting "0" is the starting split, with the
        // reason and remark left empty.
        acceptedQty.value = ins.remainingQty
        rejectedQty.value = "0"
        rejectReason.value = ""
        remark.value = ""
        // 每次開啟表單都產生新的冪等鍵
        idempotencyKey.value = java.util.UUID.randomUUID().toString()
    }
}

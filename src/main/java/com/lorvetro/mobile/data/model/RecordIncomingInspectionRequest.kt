package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Body that records an incoming inspection's result: RecordIncomingInspectionRequest{accepted_qty, rejected_qty,
 * reject_reason, remark, idempotency_key} — every field has a default
 * (accepted_qty="0", rejected_qty="0", the rest null).
 */
@Serializable
data class RecordIncomingInspectionRequest(
    @SerialName("accepted_qty") val acceptedQty: String = "0",
    @SerialName("rejected_qty") val rejectedQty: String = "0",
    @SerialName("reject_reason") val rejectReason: String? = null,
    val remark: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
)

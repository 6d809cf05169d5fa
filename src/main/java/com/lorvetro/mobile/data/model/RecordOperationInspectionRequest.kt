package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for recording an operation inspection.
 */
@Serializable
data class RecordOperationInspectionRequest(
    @SerialName("accepted_qty") val acceptedQty: String = "0",
    @SerialName("rejected_qty") val rejectedQty: String = "0",
    @SerialName("rework_qty") val reworkQty: String = "0",
    val defects: List<DefectInputDto> = emptyList(),
    val remark: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
)

/*
 * Serializable defect summary per reason where only `defect_reason_id` is required, and the
 * quantity is kept as text that defaults to "0" when absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductionDefectSummaryDto(
    @SerialName("defect_reason_id")
    val defectReasonId: Long,
    @SerialName("defect_reason_name")
    val defectReasonName: String = "",
    val quantity: String = "0",
    val remark: String? = null,
)

/*
 * Serializable defect entry whose reason id travels under the key defect_reason_id, with quantity
 * kept as text and remark optional.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DefectInputDto(
    @SerialName("defect_reason_id") val defectReasonId: Long,
    val quantity: String,
    val remark: String? = null,
)

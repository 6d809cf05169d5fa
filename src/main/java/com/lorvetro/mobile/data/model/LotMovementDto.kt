/*
 * Holds one lot movement record decoded by kotlinx.serialization from JSON whose snake_case keys
 * map onto these fields.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; any other absent key takes its default, and quantity stays text.
 */
@Serializable
data class LotMovementDto(
    val id: Long,
    val quantity: String = "0",
    @SerialName("movement_type_label") val movementTypeLabel: String = "",
    @SerialName("warehouse_name") val warehouseName: String? = null,
    @SerialName("document_no") val documentNo: String = "",
    @SerialName("source_no") val sourceNo: String? = null,
    @SerialName("posting_date") val postingDate: String = "",
)

/*
 * Holds one warehouse document line decoded with kotlinx.serialization; snake_case JSON keys map
 * onto properties, and only id must be present.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WarehouseDocumentItemDto(
    val id: Long,
    @SerialName("line_no") val lineNo: Int = 1,
    @SerialName("product_display_name") val productDisplayName: String = "",
    @SerialName("unit_name") val unitName: String = "",
    val quantity: String = "0",
    @SerialName("lot_code") val lotCode: String? = null,
    @SerialName("quality_status_label") val qualityStatusLabel: String = "",
)

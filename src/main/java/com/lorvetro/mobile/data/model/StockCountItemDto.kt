/*
 * Holds one stock-count line decoded from JSON, mapping snake_case keys to properties and filling
 * absent fields with defaults.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities stay strings; countedQty and differenceQty default to null when absent, while
 * systemQty defaults to "0".
 */
@Serializable
data class StockCountItemDto(
    val id: Long,
    @SerialName("line_no") val lineNo: Int = 1,
    @SerialName("product_display_name") val productDisplayName: String = "",
    @SerialName("unit_name") val unitName: String = "",
    @SerialName("lot_code") val lotCode: String? = null,
    @SerialName("system_qty") val systemQty: String = "0",
    @SerialName("counted_qty") val countedQty: String? = null,
    @SerialName("difference_qty") val differenceQty: String? = null,
)

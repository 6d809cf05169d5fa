/*
 * Holds a work order summary decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties through SerialName; id, docNo, status and statusLabel have no defaults, so
 * decoding fails if any of them is absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities stay as strings that default to "0"; drawingNo alone is nullable and stays null when
 * its key is missing.
 */
@Serializable
data class WorkOrderSummaryDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    @SerialName("planned_qty") val plannedQty: String = "0",
    @SerialName("completed_qty") val completedQty: String = "0",
    @SerialName("scrap_qty") val scrapQty: String = "0",
    @SerialName("unit_name") val unitName: String = "",
    @SerialName("unit_precision") val unitPrecision: Int = 0,
    @SerialName("product_code") val productCode: String = "",
    @SerialName("product_name") val productName: String = "",
    @SerialName("product_display_name") val productDisplayName: String = "",
    @SerialName("drawing_no") val drawingNo: String? = null,
)

/*
 * Holds one sales order summary decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to properties and filling absent fields with defaults.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and doc_no must be present to decode; the accepted and rejected quantities stay as text,
 * defaulting to "0", and are not parsed into numbers here.
 */
@Serializable
data class SalesOrderSummaryDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("delivery_date") val deliveryDate: String? = null,
    @SerialName("accepted_qty") val acceptedQty: String = "0",
    @SerialName("rejected_qty") val rejectedQty: String = "0",
    @SerialName("returns_count") val returnsCount: Int = 0,
)

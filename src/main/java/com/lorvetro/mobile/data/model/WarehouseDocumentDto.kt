/*
 * Holds one warehouse document as read from JSON by kotlinx.serialization, with @SerialName
 * mapping snake_case keys onto Kotlin properties and its line items nested as a list.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and doc_no have no default, so decoding requires those keys; any other absent key takes
 * its default, for example no "items" gives an empty list and no "can_post" gives false.
 */
@Serializable
data class WarehouseDocumentDto(
    val id: Long,
    val direction: String = "receipt",
    @SerialName("doc_no") val docNo: String,
    @SerialName("business_type_label") val businessTypeLabel: String = "",
    val status: String = "pending",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("warehouse_name") val warehouseName: String? = null,
    @SerialName("source_no") val sourceNo: String? = null,
    @SerialName("posting_date") val postingDate: String? = null,
    val remark: String? = null,
    @SerialName("can_post") val canPost: Boolean = false,
    val items: List<WarehouseDocumentItemDto> = emptyList(),
)

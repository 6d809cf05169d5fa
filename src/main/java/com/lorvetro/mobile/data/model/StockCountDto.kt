/*
 * Holds one stock count document as decoded from snake_case JSON, with its permissions and item
 * lines nested inside.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and doc_no are required; any other missing key decodes to its default.
 */
@Serializable
data class StockCountDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val status: String = "draft",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("warehouse_name") val warehouseName: String? = null,
    @SerialName("items_count") val itemsCount: Int = 0,
    val remark: String? = null,
    val permissions: StockCountPermissionsDto = StockCountPermissionsDto(),
    val items: List<StockCountItemDto> = emptyList(),
)

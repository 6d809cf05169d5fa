/*
 * Holds one shift-handover entry decoded from JSON through kotlinx.serialization.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; an absent doc_no becomes an empty string, and other absent fields become
 * null.
 */
@Serializable
data class ShiftHandoverItemDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String = "",
    @SerialName("work_order_no") val workOrderNo: String? = null,
    @SerialName("operation_name") val operationName: String? = null,
    @SerialName("product_display_name") val productDisplayName: String? = null,
    val description: String? = null,
)

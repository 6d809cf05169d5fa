package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary row of a purchase order.
 *
 * Quantities are kept as strings.
 */
@Serializable
data class PurchaseOrderSummaryDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("supplier_name") val supplierName: String? = null,
    @SerialName("expected_date") val expectedDate: String? = null,
    @SerialName("is_overdue") val isOverdue: Boolean = false,
    @SerialName("ordered_qty") val orderedQty: String = "0",
    @SerialName("received_qty") val receivedQty: String = "0",
    @SerialName("remaining_qty") val remainingQty: String = "0",
    @SerialName("awaiting_inspection_qty") val awaitingInspectionQty: String = "0",
)

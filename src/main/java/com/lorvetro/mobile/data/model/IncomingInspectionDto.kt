/*
 * Holds one incoming-inspection record decoded from JSON by kotlinx.serialization, mapping the
 * snake_case keys onto Kotlin properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and doc_no are required, so decoding fails without them; any other absent key takes its
 * default, so the quantities read "0", the labels read empty and can_record reads false. The
 * quantities stay strings and are never parsed here.
 */
@Serializable
data class IncomingInspectionDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    @SerialName("source_kind") val sourceKind: String = "purchase_receipt",
    @SerialName("source_kind_label") val sourceKindLabel: String = "",
    val status: String = "pending",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("source_no") val sourceNo: String? = null,
    @SerialName("goods_receipt_no") val goodsReceiptNo: String? = null,
    @SerialName("supplier_name") val supplierName: String? = null,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("product_display_name") val productDisplayName: String = "",
    @SerialName("unit_name") val unitName: String = "",
    @SerialName("received_qty") val receivedQty: String = "0",
    @SerialName("accepted_qty") val acceptedQty: String = "0",
    @SerialName("rejected_qty") val rejectedQty: String = "0",
    @SerialName("remaining_qty") val remainingQty: String = "0",
    @SerialName("received_date") val receivedDate: String = "",
    @SerialName("plan_issue") val planIssue: String? = null,
    @SerialName("can_record") val canRecord: Boolean = false
)

/*
 * Carries one expense claim decoded from JSON, mapping snake_case keys onto properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, docNo and title are required when decoding; missing amounts fall back to the string
 * "0.00" and missing permission flags to false.
 */
@Serializable
data class ExpenseClaimDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val title: String,
    @SerialName("claim_date") val claimDate: String = "",
    val status: String = "submitted",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("total_amount") val totalAmount: String = "0.00",
    @SerialName("offset_advance_amount") val offsetAdvanceAmount: String = "0.00",
    @SerialName("net_payable_amount") val netPayableAmount: String = "0.00",
    @SerialName("employee_name") val employeeName: String? = null,
    @SerialName("can_approve") val canApprove: Boolean = false,
    @SerialName("can_pay") val canPay: Boolean = false,
)

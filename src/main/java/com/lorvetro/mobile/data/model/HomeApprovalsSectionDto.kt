/*
 * Models the approvals section of a home response, decoded by kotlinx.serialization from
 * snake_case keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults, giving a disabled, empty section; counts are stored separately,
 * never derived from pendingInbox.
 */
@Serializable
data class HomeApprovalsSectionDto(
    val enabled: Boolean = false,
    @SerialName("can_submit") val canSubmit: Boolean = false,
    @SerialName("can_decide") val canDecide: Boolean = false,
    @SerialName("pending_inbox_count") val pendingInboxCount: Int = 0,
    @SerialName("pending_inbox") val pendingInbox: List<ApprovalDto> = emptyList(),
    @SerialName("my_pending_submitted_count") val myPendingSubmittedCount: Int = 0,
)

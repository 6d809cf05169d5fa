/*
 * Serializable request body naming a target user and a reason, mapped to snake_case JSON keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferApprovalRequest(
    @SerialName("target_user_id")
    val targetUserId: Long,
    val reason: String,
    @SerialName("expected_step")
    val expectedStep: Int? = null
)

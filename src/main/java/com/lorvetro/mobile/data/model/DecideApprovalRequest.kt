/*
 * Serializable payload for deciding an approval: a required action string, with every other field
 * defaulting to null.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DecideApprovalRequest(
    val action: String,
    val note: String? = null,
    @SerialName("expected_step") val expectedStep: Int? = null,
    @SerialName("expected_status") val expectedStatus: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
)

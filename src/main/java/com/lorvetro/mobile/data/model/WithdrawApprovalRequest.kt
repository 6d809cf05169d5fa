/*
 * Serializable payload with an optional note and idempotency_key, both null by default.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WithdrawApprovalRequest(
    val note: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
)

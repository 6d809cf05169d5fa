/*
 * Carries one approval decision through kotlinx.serialization, with snake_case JSON keys mapped
 * onto the properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only label is required when decoding; any other absent key takes its default.
 */
@Serializable
data class ApprovalDecisionDto(
    val label: String,
    @SerialName("actor_id") val actorId: Long = 0,
    @SerialName("actor_name") val actorName: String = "",
    val action: String = "",
    @SerialName("action_label") val actionLabel: String = "",
    val note: String? = null,
    @SerialName("decided_at") val decidedAt: String = ""
)

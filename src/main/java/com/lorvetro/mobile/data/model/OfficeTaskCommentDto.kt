/*
 * Describes one task comment decoded from JSON with kotlinx.serialization.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing user_id, user_name or created_at keys fall back to their defaults, while id and body
 * must be present.
 */
@Serializable
data class OfficeTaskCommentDto(
    val id: Long,
    @SerialName("user_id") val userId: Long = 0L,
    @SerialName("user_name") val userName: String = "",
    val body: String,
    @SerialName("created_at") val createdAt: String? = null,
)

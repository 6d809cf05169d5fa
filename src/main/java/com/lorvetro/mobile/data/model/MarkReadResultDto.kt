/*
 * Decodes a JSON reply carrying an announcement's id, read flag, read time and unread count into
 * Kotlin values.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the read_at or unread_count key is absent, decoding yields null and 0 instead of failing.
 */
@Serializable
data class MarkReadResultDto(
    @SerialName("announcement_id") val announcementId: Long,
    @SerialName("is_read") val isRead: Boolean,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("unread_count") val unreadCount: Int = 0,
)

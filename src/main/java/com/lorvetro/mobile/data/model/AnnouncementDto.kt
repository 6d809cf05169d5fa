package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 一筆公告。
 */
@Serializable
data class AnnouncementDto(
    val id: Long,
    val title: String,
    val category: String = "",
    @SerialName("category_label") val categoryLabel: String = "",
    val priority: String = "normal",
    @SerialName("priority_label") val priorityLabel: String = "",
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("require_acknowledgement") val requireAcknowledgement: Boolean = false,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("publisher_name") val publisherName: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("read_at") val readAt: String? = null,
    val excerpt: String = "",
    val body: String? = null,
)

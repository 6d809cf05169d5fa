package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeAnnouncementsSectionDto(
    val enabled: Boolean = false,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("unread_items") val unreadItems: List<AnnouncementDto> = emptyList(),
)

/*
 * Counts and paging that an envelope may carry next to its data; an absent key decodes to null.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiMeta(
    @SerialName("unread_count") val unreadCount: Int? = null,
    val total: Int? = null,
    @SerialName("current_page") val currentPage: Int? = null,
    @SerialName("has_more") val hasMore: Boolean? = null,
)

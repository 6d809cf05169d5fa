/*
 * One message of the user's inbox; its id is a string, and mobile_route is where opening it leads.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileMessageDto(
    val id: String,
    val title: String = "",
    val body: String = "",
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("mobile_route") val mobileRoute: String = "",
)

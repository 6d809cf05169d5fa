/*
 * Holds one to-do entry decoded from JSON; only label is required, and missing keys take the
 * defaults below.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * mobileRoute is null when the JSON omits it or sends null.
 */
@Serializable
data class TodoItemDto(
    val label: String,
    val count: Int = 0,
    val system: String = "",
    @SerialName("panel_id") val panelId: String = "",
    val category: String = "",
    val severity: String = "info",
    @SerialName("mobile_route") val mobileRoute: String? = null,
    val description: String = "",
    val detail: String = "",
)

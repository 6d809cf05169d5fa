package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** SOP 数据。 */
@Serializable
data class SopDto(
    val id: Long,
    val title: String,
    val version: String = "",
    val status: String = "active",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("effective_from") val effectiveFrom: String? = null,
    val body: String = "",
    val source: String? = null,
    @SerialName("match_source") val matchSource: String? = null,
)

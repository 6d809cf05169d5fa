/*
 * Serializable equipment record: id is required, while absent code, name or display_name keys
 * decode as empty strings.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EquipmentSummaryDto(
    val id: Long,
    val code: String = "",
    val name: String = "",
    @SerialName("display_name") val displayName: String = ""
)

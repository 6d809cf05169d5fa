/*
 * Serializable defect reason where display_name maps to displayName, and category becomes an empty
 * string when the decoded input lacks it.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DefectReasonDto(
    val id: Long,
    val code: String,
    val name: String,
    @SerialName("display_name") val displayName: String,
    val category: String = "",
)

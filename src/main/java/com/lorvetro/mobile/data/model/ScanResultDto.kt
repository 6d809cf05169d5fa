/*
 * Holds a decoded JSON scan result, mapping snake_case keys such as match_type to Kotlin
 * properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only matchType must be present in the JSON; absent keys fall back to an empty string, null or an
 * empty task list.
 */
@Serializable
data class ScanResultDto(
    val code: String = "",
    @SerialName("match_type") val matchType: String,
    @SerialName("source_type") val sourceType: String? = null,
    @SerialName("source_no") val sourceNo: String? = null,
    val message: String? = null,
    val tasks: List<TaskDto> = emptyList()
)

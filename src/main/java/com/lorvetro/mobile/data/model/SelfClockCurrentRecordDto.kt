/*
 * Decodes a record holding a work date, a status and optional local clock-in and clock-out
 * strings, mapping snake_case JSON keys to properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and work_date must be present, while a missing key falls back to its default, for example
 * status "present" and isCrossDay false.
 */
@Serializable
data class SelfClockCurrentRecordDto(
    val id: Long,
    @SerialName("work_date") val workDate: String,
    val status: String = "present",
    @SerialName("clock_in_local") val clockInLocal: String? = null,
    @SerialName("clock_out_local") val clockOutLocal: String? = null,
    @SerialName("is_cross_day") val isCrossDay: Boolean = false,
)

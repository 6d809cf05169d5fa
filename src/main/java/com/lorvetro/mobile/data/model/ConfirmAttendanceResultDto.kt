/*
 * Decodes the result of confirming attendance into a count and an optional overview, with defaults
 * used when the response leaves either key out.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmAttendanceResultDto(
    @SerialName("confirmed_count") val confirmedCount: Int = 0,
    val overview: AttendanceOverviewDto? = null
)

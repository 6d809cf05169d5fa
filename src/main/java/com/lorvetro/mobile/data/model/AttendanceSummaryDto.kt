/*
 * Holds attendance totals decoded from JSON, with snake_case keys mapped onto camelCase
 * properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any missing key falls back to its default, so absent counts read as zero and absent hours as the
 * two-decimal string "0.00".
 */
@Serializable
data class AttendanceSummaryDto(
    @SerialName("present_days") val presentDays: Int = 0,
    @SerialName("leave_days") val leaveDays: Int = 0,
    @SerialName("absent_days") val absentDays: Int = 0,
    @SerialName("worked_hours") val workedHours: String = "0.00",
    @SerialName("overtime_hours") val overtimeHours: String = "0.00",
    @SerialName("leave_hours") val leaveHours: String = "0.00"
)

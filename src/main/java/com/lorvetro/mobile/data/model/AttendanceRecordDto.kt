/*
 * Holds one attendance record decoded by kotlinx.serialization from snake_case JSON keys, with its
 * shift, punch times, totals, exceptions and correction prefill.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, work_date, status and status_label must be present; any other missing key takes its
 * default. A record with no punches decodes with null clock times, zero minutes and hours as the
 * text "0.00".
 */
@Serializable
data class AttendanceRecordDto(
    val id: Long,
    @SerialName("work_date") val workDate: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    val shift: ShiftDto? = null,
    @SerialName("clock_in_local") val clockInLocal: String? = null,
    @SerialName("clock_out_local") val clockOutLocal: String? = null,
    @SerialName("clock_out_is_next_day") val clockOutIsNextDay: Boolean = false,
    @SerialName("scheduled_minutes") val scheduledMinutes: Int = 0,
    @SerialName("actual_minutes") val actualMinutes: Int = 0,
    @SerialName("late_minutes") val lateMinutes: Int = 0,
    @SerialName("early_leave_minutes") val earlyLeaveMinutes: Int = 0,
    @SerialName("approved_overtime_hours") val approvedOvertimeHours: String = "0.00",
    @SerialName("leave_hours") val leaveHours: String = "0.00",
    @SerialName("is_missing_punch") val isMissingPunch: Boolean = false,
    @SerialName("has_exception") val hasException: Boolean = false,
    val remark: String? = null,
    val exceptions: List<AttendanceExceptionDto> = emptyList(),
    @SerialName("correction_prefill") val correctionPrefill: CorrectionPrefillDto? = null,
)

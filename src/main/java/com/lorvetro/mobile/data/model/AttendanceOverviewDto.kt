/*
 * Holds the attendance overview payload that kotlinx.serialization decodes from JSON, mapping its
 * snake_case keys to Kotlin properties. Nested DTOs carry the employee, self-clock, confirmation,
 * shift, summary, schedules, records and open exceptions.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes to false, an empty string, null or an
 * empty list instead of failing.
 */
@Serializable
data class AttendanceOverviewDto(
    @SerialName("has_employee_profile") val hasEmployeeProfile: Boolean = false,
    val message: String? = null,
    val employee: EmployeeSummaryDto? = null,
    val period: String? = null,
    @SerialName("calendar_today") val calendarToday: String = "",
    @SerialName("active_work_date") val activeWorkDate: String = "",
    @SerialName("can_submit_correction") val canSubmitCorrection: Boolean = false,
    @SerialName("self_clock") val selfClock: SelfClockStatusDto? = null,
    val confirmation: AttendanceConfirmationDto? = null,
    @SerialName("current_shift") val currentShift: ScheduleDto? = null,
    val summary: AttendanceSummaryDto? = null,
    val schedules: List<ScheduleDto> = emptyList(),
    val records: List<AttendanceRecordDto> = emptyList(),
    @SerialName("open_exceptions") val openExceptions: List<AttendanceExceptionDto> = emptyList(),
)

/*
 * Describes the attendance section of a home payload, decoded by kotlinx.serialization with
 * snake_case JSON keys mapped to properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, as disabled, null,
 * zero or empty.
 */
@Serializable
data class HomeAttendanceSectionDto(
    val enabled: Boolean = false,
    @SerialName("has_employee_profile") val hasEmployeeProfile: Boolean = false,
    @SerialName("active_work_date") val activeWorkDate: String? = null,
    @SerialName("current_shift_label") val currentShiftLabel: String? = null,
    @SerialName("open_exceptions_count") val openExceptionsCount: Int = 0,
    @SerialName("open_exceptions") val openExceptions: List<HomeAttendanceExceptionDto> = emptyList(),
)

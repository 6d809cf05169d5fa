/*
 * Holds one day's schedule entry decoded from snake_case JSON keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and work_date must be present; missing flags decode as false, and missing remark and
 * shift as null.
 */
@Serializable
data class ScheduleDto(
    val id: Long,
    @SerialName("work_date") val workDate: String,
    @SerialName("is_rest_day") val isRestDay: Boolean = false,
    @SerialName("is_holiday") val isHoliday: Boolean = false,
    val remark: String? = null,
    val shift: ShiftDto? = null,
)

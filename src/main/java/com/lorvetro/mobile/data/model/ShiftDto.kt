package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 班次 DTO */
@Serializable
data class ShiftDto(
    val id: Long,
    val code: String = "",
    val name: String,
    @SerialName("shift_type")
    val shiftType: String = "",
    @SerialName("shift_type_label")
    val shiftTypeLabel: String = "",
    @SerialName("start_time")
    val startTime: String = "",
    @SerialName("end_time")
    val endTime: String = "",
    @SerialName("is_cross_day")
    val isCrossDay: Boolean = false,
    @SerialName("display_name")
    val displayName: String = "",
)

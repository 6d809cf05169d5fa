package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Prefill values for a correction: the work date, clock-in and clock-out
 * times, whether the shift crosses midnight, and an optional shift label.
 */
@Serializable
data class CorrectionPrefillDto(
    @SerialName("work_date") val workDate: String,
    @SerialName("clock_in") val clockIn: String,
    @SerialName("clock_out") val clockOut: String,
    @SerialName("is_cross_day") val isCrossDay: Boolean = false,
    @SerialName("shift_label") val shiftLabel: String? = null,
)

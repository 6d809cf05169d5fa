package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * Request to confirm the attendance of one period.
 */
@Serializable
data class ConfirmAttendanceRequest(
    val period: String,
)

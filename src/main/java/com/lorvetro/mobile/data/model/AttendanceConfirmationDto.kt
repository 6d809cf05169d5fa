/*
 * Holds one period's attendance confirmation status, decoded with kotlinx.serialization from JSON
 * that uses snake_case keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only period is required; a missing key decodes as zero counts, false flags or a null
 * confirmedAt.
 */
@Serializable
data class AttendanceConfirmationDto(
    val period: String,
    @SerialName("total_records") val totalRecords: Int = 0,
    @SerialName("confirmed_records") val confirmedRecords: Int = 0,
    @SerialName("is_confirmed") val isConfirmed: Boolean = false,
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("period_locked") val periodLocked: Boolean = false,
    @SerialName("can_confirm") val canConfirm: Boolean = false
)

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
    @SerialName("can_confirm") val canConfirm: Boolean = false,
    // The statement figures the confirmation card lists; hours are decimal strings like "8.00".
    @SerialName("statement_period") val statementPeriod: String = "",
    @SerialName("abnormal_count") val abnormalCount: Int = 0,
    @SerialName("open_exception_count") val openExceptionCount: Int = 0,
    @SerialName("correction_submitted_count") val correctionSubmittedCount: Int = 0,
    @SerialName("leave_hours") val leaveHours: String = "0.00",
    @SerialName("outing_hours") val outingHours: String = "0.00",
    @SerialName("worked_hours") val workedHours: String = "0.00",
)

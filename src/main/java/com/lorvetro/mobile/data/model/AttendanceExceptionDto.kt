/*
 * Holds one attendance exception record decoded from JSON with kotlinx.serialization, mapping the
 * payload's snake_case keys to Kotlin properties through @SerialName. It ties a work date and
 * exception type to optional links: an office attendance record, an approval request, a shift,
 * clock times and correction prefill data.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults (id, work_date, exception_type, their labels and status) must be present
 * or decoding fails; a missing severity decodes as "warning".
 */
@Serializable
data class AttendanceExceptionDto(
    val id: Long,
    @SerialName("work_date") val workDate: String,
    @SerialName("office_attendance_id") val officeAttendanceId: Long? = null,
    @SerialName("exception_type") val exceptionType: String,
    @SerialName("exception_type_label") val exceptionTypeLabel: String,
    val severity: String = "warning",
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    val detail: String? = null,
    @SerialName("appeal_reason") val appealReason: String? = null,
    @SerialName("resolution_note") val resolutionNote: String? = null,
    @SerialName("approval_request_id") val approvalRequestId: Long? = null,
    @SerialName("approval_doc_no") val approvalDocNo: String? = null,
    @SerialName("approval_status") val approvalStatus: String? = null,
    @SerialName("approval_status_label") val approvalStatusLabel: String? = null,
    val shift: ShiftDto? = null,
    @SerialName("clock_in_local") val clockInLocal: String? = null,
    @SerialName("clock_out_local") val clockOutLocal: String? = null,
    @SerialName("correction_prefill") val correctionPrefill: CorrectionPrefillDto? = null,
)

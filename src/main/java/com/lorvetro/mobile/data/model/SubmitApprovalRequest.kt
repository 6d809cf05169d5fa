/*
 * A new approval request. Only the fields of its kind are set: leave type, range and hours for a
 * leave; work date and hours for overtime; work date, clock times and the attendance exception for
 * an attendance correction.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubmitApprovalRequest(
    @SerialName("plant_id") val plantId: Long,
    val kind: String,
    val title: String,
    val description: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    @SerialName("leave_type") val leaveType: String? = null,
    @SerialName("leave_start") val leaveStart: String? = null,
    @SerialName("leave_end") val leaveEnd: String? = null,
    @SerialName("leave_hours") val leaveHours: String? = null,
    @SerialName("work_date") val workDate: String? = null,
    @SerialName("overtime_hours") val overtimeHours: String? = null,
    @SerialName("clock_in") val clockIn: String? = null,
    @SerialName("clock_out") val clockOut: String? = null,
    @SerialName("attendance_exception_id") val attendanceExceptionId: Long? = null,
)

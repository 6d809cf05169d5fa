/*
 * The kind-specific fields of an approval as the server returns them; each is null when absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApprovalPayloadDto(
    @SerialName("leave_type_label") val leaveTypeLabel: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("leave_hours") val leaveHours: String? = null,
    @SerialName("work_date") val workDate: String? = null,
    @SerialName("clock_in") val clockIn: String? = null,
    @SerialName("clock_out") val clockOut: String? = null,
    @SerialName("overtime_hours") val overtimeHours: String? = null,
)

package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Attendance details for a single work date.
 */
@Serializable
data class AttendanceDayDto(
    // Defaulted so a response omitting the field still decodes.
    @SerialName("has_employee_profile") val hasEmployeeProfile: Boolean = false,
    @SerialName("work_date") val workDate: String,
    @SerialName("message") val message: String? = null,
    // Defaulted so an omitted field still decodes to this zone.
    @SerialName("timezone") val timezone: String = "Asia/Shanghai",
    @SerialName("plant_id") val plantId: Long? = null,
    @SerialName("can_submit_correction") val canSubmitCorrection: Boolean = false,
    @SerialName("schedule") val schedule: ScheduleDto? = null,
    @SerialName("record") val record: AttendanceRecordDto? = null,
    @SerialName("exceptions") val exceptions: List<AttendanceExceptionDto> = emptyList(),
    @SerialName("punches") val punches: List<AttendancePunchDto> = emptyList(),
    @SerialName("related_approvals") val relatedApprovals: List<ApprovalDto> = emptyList(),
    @SerialName("correction_prefill") val correctionPrefill: CorrectionPrefillDto? = null,
)

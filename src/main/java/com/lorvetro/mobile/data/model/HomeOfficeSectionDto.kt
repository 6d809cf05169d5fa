/*
 * Holds four sub-sections, each defaulting to a fresh instance, so payloads missing a section
 * still decode.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only office_tasks needs an explicit key name.
 */
@Serializable
data class HomeOfficeSectionDto(
    val approvals: HomeApprovalsSectionDto = HomeApprovalsSectionDto(),
    val attendance: HomeAttendanceSectionDto = HomeAttendanceSectionDto(),
    val announcements: HomeAnnouncementsSectionDto = HomeAnnouncementsSectionDto(),
    @SerialName("office_tasks") val officeTasks: HomeOfficeTasksSectionDto = HomeOfficeTasksSectionDto(),
)

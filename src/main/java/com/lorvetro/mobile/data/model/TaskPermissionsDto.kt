package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 任务操作权限 DTO */
@Serializable
data class TaskPermissionsDto(
    @SerialName("can_start") val canStart: Boolean = false,
    @SerialName("can_pause") val canPause: Boolean = false,
    @SerialName("can_report") val canReport: Boolean = false,
    @SerialName("can_report_exception") val canReportException: Boolean = false,
)

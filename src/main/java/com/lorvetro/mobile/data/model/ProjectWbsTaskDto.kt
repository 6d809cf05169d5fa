/*
 * Holds one project work-breakdown task decoded from JSON, with snake_case keys mapped to Kotlin
 * properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON take the defaults shown here, but id and title have none, so decoding
 * throws when either is missing.
 */
@Serializable
data class ProjectWbsTaskDto(
    val id: Long,
    @SerialName("project_code") val projectCode: String? = null,
    @SerialName("project_name") val projectName: String? = null,
    @SerialName("wbs_code") val wbsCode: String = "",
    val title: String,
    val status: String = "",
    @SerialName("progress_pct") val progressPct: Int = 0,
    @SerialName("is_milestone") val isMilestone: Boolean = false,
    @SerialName("planned_end_date") val plannedEndDate: String? = null,
    @SerialName("dispatched_office_task_no") val dispatchedOfficeTaskNo: String? = null,
)

package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of the query for my current work status.
 */
@Serializable
data class MyWorkLogDto(
    /** Whether I am at work */
    @SerialName("is_working") val isWorking: Boolean = false,
    /** Primary key of the work log. */
    @SerialName("work_log_id") val workLogId: Long? = null,
    /** When the work started. */
    @SerialName("started_at") val startedAt: String? = null,
    /** Time worked so far (minutes). */
    @SerialName("elapsed_minutes") val elapsedMinutes: Int = 0,
    /** Id of the equipment assigned now. */
    @SerialName("equipment_id") val equipmentId: Long? = null,
    /** Name of the equipment assigned now. */
    @SerialName("equipment_name") val equipmentName: String? = null,
)

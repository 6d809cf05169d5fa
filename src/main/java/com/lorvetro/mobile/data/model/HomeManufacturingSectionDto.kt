/*
 * Decodes the home screen's manufacturing section from snake_case JSON keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key yields a disabled section, zero counts or no tasks.
 */
@Serializable
data class HomeManufacturingSectionDto(
    val enabled: Boolean = false,
    @SerialName("active_task")
    val activeTask: TaskDto? = null,
    @SerialName("open_tasks_count")
    val openTasksCount: Int = 0,
    @SerialName("in_progress_count")
    val inProgressCount: Int = 0,
    @SerialName("top_tasks")
    val topTasks: List<TaskDto> = emptyList()
)

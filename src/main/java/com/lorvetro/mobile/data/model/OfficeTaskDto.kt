/*
 * Holds one office task as decoded from JSON with kotlinx.serialization, where SerialName maps the
 * snake_case keys onto Kotlin properties. People, the source reference, permissions, subtasks and
 * comments are nested DTOs decoded in the same pass. Every timestamp and date stays a raw string,
 * so callers parse it themselves.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, docNo and title have no default, so decoding fails when any of them is absent; every
 * other key may be missing and then takes its default, such as priority "normal", status "open",
 * progress 0 or an empty subtask list.
 */
@Serializable
data class OfficeTaskDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val title: String,
    val description: String? = null,
    val category: String = "",
    @SerialName("category_label") val categoryLabel: String = "",
    val priority: String = "normal",
    @SerialName("priority_label") val priorityLabel: String = "",
    val status: String = "open",
    @SerialName("status_label") val statusLabel: String = "",
    val progress: Int = 0,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("is_overdue") val isOverdue: Boolean = false,
    @SerialName("reject_reason") val rejectReason: String? = null,
    @SerialName("plant_id") val plantId: Long = 0,
    @SerialName("plant_name") val plantName: String? = null,
    @SerialName("department_name") val departmentName: String? = null,
    val assignee: SimplePersonDto? = null,
    val creator: SimplePersonDto? = null,
    val source: DocumentSourceRefDto? = null,
    val permissions: OfficeTaskPermissionsDto = OfficeTaskPermissionsDto(),
    val subtasks: List<OfficeTaskSubtaskDto> = emptyList(),
    val comments: List<OfficeTaskCommentDto> = emptyList(),
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("accepted_at") val acceptedAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)

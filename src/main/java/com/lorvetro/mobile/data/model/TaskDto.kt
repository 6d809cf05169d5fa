/*
 * Describes one task record decoded from JSON with kotlinx.serialization, combining its own scalar
 * fields with nested summary objects, permissions and recent lists. SerialName maps the snake_case
 * JSON keys to camelCase properties, so renaming a property keeps the JSON format, while changing
 * a SerialName value changes it.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, docNo, status, statusLabel, workOrder and operation have no defaults, so input missing
 * any of them fails to decode, and every other absent key takes its default. Quantities stay
 * strings, so an absent planned_qty becomes "0" and any arithmetic must parse it first.
 */
@Serializable
data class TaskDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    @SerialName("is_open") val isOpen: Boolean = true,
    @SerialName("planned_qty") val plannedQty: String = "0",
    @SerialName("good_qty") val goodQty: String = "0",
    @SerialName("scrap_qty") val scrapQty: String = "0",
    @SerialName("rework_qty") val reworkQty: String = "0",
    @SerialName("processed_qty") val processedQty: String = "0",
    @SerialName("remaining_dispatch_qty") val remainingDispatchQty: String = "0",
    @SerialName("planned_start_at") val plannedStartAt: String? = null,
    @SerialName("planned_end_at") val plannedEndAt: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    val remark: String? = null,
    @SerialName("my_work_log") val myWorkLog: MyWorkLogDto = MyWorkLogDto(),
    @SerialName("work_order") val workOrder: WorkOrderSummaryDto,
    val operation: OperationSummaryDto,
    @SerialName("work_center") val workCenter: WorkCenterSummaryDto? = null,
    val equipment: EquipmentSummaryDto? = null,
    @SerialName("work_team") val workTeam: WorkTeamSummaryDto? = null,
    val assignee: SimplePersonDto? = null,
    val permissions: TaskPermissionsDto = TaskPermissionsDto(),
    @SerialName("available_equipment") val availableEquipment: List<EquipmentSummaryDto> = emptyList(),
    @SerialName("recent_reports") val recentReports: List<ProductionReportSummaryDto> = emptyList(),
    @SerialName("recent_exceptions") val recentExceptions: List<ProductionExceptionSummaryDto> = emptyList(),
    val sop: SopDto? = null,
    @SerialName("engineering_package_version") val engineeringPackageVersion: String? = null,
)

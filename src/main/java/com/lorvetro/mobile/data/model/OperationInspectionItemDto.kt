/*
 * Decodes a JSON object describing one operation's inspection state, mapping snake_case keys to
 * camelCase properties through kotlinx.serialization. Every field except id has a default, so a
 * missing key decodes to an empty string, a "0" quantity, null, false or an empty list, while a
 * payload without id fails to decode.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities are kept as strings defaulting to "0", so callers must parse them before doing
 * arithmetic.
 */
@Serializable
data class OperationInspectionItemDto(
    val id: Long,
    val sequence: Int = 0,
    @SerialName("operation_name") val operationName: String = "",
    @SerialName("display_name") val displayName: String = "",
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("inspection_requirement") val inspectionRequirement: String? = null,
    @SerialName("planned_qty") val plannedQty: String = "0",
    @SerialName("good_qty") val goodQty: String = "0",
    @SerialName("accepted_qty") val acceptedQty: String = "0",
    @SerialName("inspected_qty") val inspectedQty: String = "0",
    @SerialName("inspection_rejected_qty") val inspectionRejectedQty: String = "0",
    @SerialName("rework_qty") val reworkQty: String = "0",
    @SerialName("awaiting_inspection_qty") val awaitingInspectionQty: String = "0",
    @SerialName("work_order") val workOrder: WorkOrderSummaryDto? = null,
    @SerialName("work_center_name") val workCenterName: String? = null,
    @SerialName("can_record") val canRecord: Boolean = false,
    @SerialName("defect_reasons") val defectReasons: List<DefectReasonDto> = emptyList(),
)

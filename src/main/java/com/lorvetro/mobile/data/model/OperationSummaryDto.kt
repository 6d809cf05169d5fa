/*
 * Holds one operation's summary as decoded by kotlinx.serialization, with @SerialName mapping the
 * payload's snake_case keys to camelCase properties. Every property with a default may be absent
 * from the payload and still decode.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities stay strings, so numeric parsing is left to callers. A payload missing
 * "transfer_mode" decodes as "quantity", and one missing "inspection_status" decodes as
 * "not_required" with its matching label. The flags default to no required inspection and to being
 * startable now, with a null blocker reason.
 */
@Serializable
data class OperationSummaryDto(
    val id: Long,
    val sequence: Int,
    @SerialName("operation_name") val operationName: String,
    @SerialName("display_name") val displayName: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    @SerialName("planned_qty") val plannedQty: String = "0",
    @SerialName("good_qty") val goodQty: String = "0",
    @SerialName("scrap_qty") val scrapQty: String = "0",
    @SerialName("rework_qty") val reworkQty: String = "0",
    @SerialName("accepted_qty") val acceptedQty: String = "0",
    @SerialName("inspected_qty") val inspectedQty: String = "0",
    @SerialName("inspection_rejected_qty") val inspectionRejectedQty: String = "0",
    @SerialName("awaiting_inspection_qty") val awaitingInspectionQty: String = "0",
    @SerialName("max_reportable_qty") val maxReportableQty: String = "0",
    @SerialName("transfer_mode") val transferMode: String = "quantity",
    @SerialName("inspection_required") val inspectionRequired: Boolean = false,
    @SerialName("inspection_requirement") val inspectionRequirement: String? = null,
    @SerialName("inspection_status") val inspectionStatus: String = "not_required",
    @SerialName("inspection_status_label") val inspectionStatusLabel: String = "免检",
    @SerialName("can_start_now") val canStartNow: Boolean = true,
    @SerialName("start_blocker_reason") val startBlockerReason: String? = null,
)

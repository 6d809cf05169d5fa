/*
 * Holds one production-exception record as decoded from JSON: identity, type and status codes with
 * display labels, optional links to the work order, operation, dispatch, work center and
 * equipment, plus who reported, resolved or cancelled it and when.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization maps each snake_case JSON key to its property through SerialName. Fields
 * without a default are required, so a payload missing id, doc_no or description fails to decode.
 * Fields with defaults may be absent: can_resolve then reads false, reported_at takes its default,
 * and the optional links stay null.
 */
@Serializable
data class ProductionExceptionSummaryDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val type: String,
    @SerialName("type_label") val typeLabel: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    val description: String,
    val resolution: String? = null,
    @SerialName("work_order_id") val workOrderId: Long? = null,
    @SerialName("work_order_no") val workOrderNo: String? = null,
    @SerialName("production_operation_id") val productionOperationId: Long? = null,
    @SerialName("operation_name") val operationName: String? = null,
    @SerialName("operation_dispatch_id") val operationDispatchId: Long? = null,
    @SerialName("work_center_name") val workCenterName: String? = null,
    @SerialName("equipment_name") val equipmentName: String? = null,
    @SerialName("reporter_id") val reporterId: Long? = null,
    @SerialName("reporter_name") val reporterName: String? = null,
    @SerialName("reported_at") val reportedAt: String = "",
    @SerialName("resolver_name") val resolverName: String? = null,
    @SerialName("resolved_at") val resolvedAt: String? = null,
    @SerialName("canceller_name") val cancellerName: String? = null,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("can_resolve") val canResolve: Boolean = false
)

/*
 * Describes the JSON body of a production report, mapping Kotlin property names to snake_case keys
 * through kotlinx.serialization. Only the good quantity is required.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities are strings rather than numbers, so scrap and rework default to the text "0". Null
 * defaults leave labor minutes, equipment, remark and idempotency key unset.
 */
@Serializable
data class ReportProductionRequest(
    @SerialName("good_qty") val goodQty: String,
    @SerialName("scrap_qty") val scrapQty: String = "0",
    @SerialName("rework_qty") val reworkQty: String = "0",
    @SerialName("labor_minutes") val laborMinutes: Int? = null,
    @SerialName("equipment_id") val equipmentId: Long? = null,
    @SerialName("complete_task") val completeTask: Boolean = false,
    val defects: List<DefectInputDto> = emptyList(),
    val remark: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
)

/*
 * Holds one record decoded by kotlinx.serialization, mapping snake_case JSON keys to properties,
 * with optional text fields and three boolean flags.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and doc_no are required; a missing key falls back to its default, so the flags decode as
 * false and status as an empty string.
 */
@Serializable
data class EquipmentMaintenanceDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    @SerialName("equipment_code") val equipmentCode: String? = null,
    @SerialName("equipment_name") val equipmentName: String? = null,
    val status: String = "",
    @SerialName("fault_description") val faultDescription: String? = null,
    @SerialName("can_start") val canStart: Boolean = false,
    @SerialName("can_complete") val canComplete: Boolean = false,
    @SerialName("can_accept") val canAccept: Boolean = false,
)

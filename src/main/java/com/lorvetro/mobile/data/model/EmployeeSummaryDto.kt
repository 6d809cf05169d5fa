/*
 * Describes an employee summary decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to properties and filling absent optional fields from defaults.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, name or plant_id is missing, since these have no defaults.
 */
@Serializable
data class EmployeeSummaryDto(
    val id: Long,
    val code: String = "",
    val name: String,
    val position: String? = null,
    @SerialName("department_name") val departmentName: String? = null,
    @SerialName("plant_id") val plantId: Long,
    @SerialName("plant_name") val plantName: String = "",
    val timezone: String = "Asia/Shanghai",
)

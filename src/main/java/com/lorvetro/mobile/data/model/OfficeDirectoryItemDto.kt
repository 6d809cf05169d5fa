/*
 * Describes one serializable office directory entry that is decoded from JSON.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required, missing keys take their defaults, and the department and plant
 * names read snake_case keys.
 */
@Serializable
data class OfficeDirectoryItemDto(
    val id: Long,
    val code: String = "",
    val name: String,
    val position: String? = null,
    val phone: String? = null,
    @SerialName("department_name") val departmentName: String? = null,
    @SerialName("plant_name") val plantName: String? = null
)

/*
 * Holds the mobile user's profile as decoded from JSON, mapping snake_case keys to Kotlin
 * properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, name, email or tenant_id is absent, since they have no defaults; missing
 * optional keys take their defaults, such as an empty plant list.
 */
@Serializable
data class MobileUserDto(
    val id: Long,
    val name: String,
    val email: String,
    @SerialName("employee_no") val employeeNo: String? = null,
    val phone: String? = null,
    @SerialName("tenant_id") val tenantId: Long,
    @SerialName("tenant_name") val tenantName: String = "",
    @SerialName("department_name") val departmentName: String? = null,
    val timezone: String = "Asia/Shanghai",
    val plants: List<PlantSummaryDto> = emptyList(),
    val capabilities: UserCapabilitiesDto = UserCapabilitiesDto(),
)

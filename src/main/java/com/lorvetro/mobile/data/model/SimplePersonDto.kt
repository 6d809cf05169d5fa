/*
 * Serializable person reference: id and name are required, and a missing employee_no decodes to
 * null.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SimplePersonDto(
    val id: Long,
    val name: String,
    @SerialName("employee_no") val employeeNo: String? = null,
)

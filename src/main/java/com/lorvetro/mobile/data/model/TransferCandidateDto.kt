/*
 * Holds a candidate's id and name; the optional employee_no and department_name JSON keys default
 * to null when absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferCandidateDto(
    val id: Long,
    val name: String,
    @SerialName("employee_no")
    val employeeNo: String? = null,
    @SerialName("department_name")
    val departmentName: String? = null
)

/*
 * Holds one plant's summary decoded from JSON, with company fields read from snake_case keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; any other missing key takes the default shown.
 */
@Serializable
data class PlantSummaryDto(
    val id: Long,
    val code: String = "",
    val name: String,
    @SerialName("company_id") val companyId: Long = 0,
    @SerialName("company_name") val companyName: String = "",
    val timezone: String = "Asia/Shanghai",
)

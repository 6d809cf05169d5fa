/*
 * Serializable leave balance that maps snake_case keys and keeps hour amounts as strings.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaveBalanceDto(
    val code: String,
    val name: String,
    @SerialName("remaining_hours") val remainingHours: String,
    @SerialName("granted_hours") val grantedHours: String = "0",
    @SerialName("used_hours") val usedHours: String = "0",
)

/*
 * Absent keys decode as disabled with zero counts.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both counts read snake_case JSON keys via SerialName.
 */
@Serializable
data class HomeOfficeTasksSectionDto(
    val enabled: Boolean = false,
    @SerialName("open_assigned_count") val openAssignedCount: Int = 0,
    @SerialName("pending_acceptance_count") val pendingAcceptanceCount: Int = 0,
)

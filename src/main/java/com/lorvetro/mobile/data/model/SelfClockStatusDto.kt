/*
 * Holds the snake_case JSON status that tells the mobile app whether self clock-in and clock-out
 * are allowed, with an optional location policy and current record.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to false or null; a response that omits them
 * leaves mobile clocking off and both actions refused.
 */
@Serializable
data class SelfClockStatusDto(
    @SerialName("mobile_clock_enabled") val mobileClockEnabled: Boolean = false,
    @SerialName("mobile_clock_disabled_reason") val mobileClockDisabledReason: String? = null,
    @SerialName("can_clock_in") val canClockIn: Boolean = false,
    @SerialName("can_clock_out") val canClockOut: Boolean = false,
    @SerialName("location_policy") val locationPolicy: ClockLocationPolicyDto? = null,
    @SerialName("current_record") val currentRecord: SelfClockCurrentRecordDto? = null,
)

/*
 * The answer to a clock-in or clock-out: the refreshed overview, if sent, and how the punch was
 * verified (wifi, geofence or wifi_and_geofence), with the distance for a geofence.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelfClockResultDto(
    val overview: AttendanceOverviewDto? = null,
    @SerialName("verification_method") val verificationMethod: String? = null,
    @SerialName("distance_meters") val distanceMeters: Int? = null,
)

package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Location policy for clocking in and out: whether a location is required,
 * a geofence with its radius in metres, a Wi-Fi whitelist and the rejection of
 * mock locations.
 */
@Serializable
data class ClockLocationPolicyDto(
    val required: Boolean = false,
    @SerialName("has_geofence")
    val hasGeofence: Boolean = false,
    @SerialName("radius_meters")
    val radiusMeters: Int = 300,
    @SerialName("has_wifi_whitelist")
    val hasWifiWhitelist: Boolean = false,
    @SerialName("reject_mock_location")
    val rejectMockLocation: Boolean = true,
)

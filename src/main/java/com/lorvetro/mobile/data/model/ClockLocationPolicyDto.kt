package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Política de localização para bater o ponto: exigência de localização,
 * geofence com raio em metros, whitelist de Wi-Fi e rejeição de localização
 * simulada.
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

/*
 * Clock-in or clock-out body: an optional remark and the location and Wi-Fi the phone saw. The
 * property names are the JSON keys; a null field is left out of the body.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SelfClockRequest(
    val remark: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val location_accuracy_m: Float? = null,
    val location_provider: String? = null,
    val location_coord_system: String? = null,
    val wifi_ssid: String? = null,
    val wifi_bssid: String? = null,
    val is_mocked_location: Boolean? = null,
)

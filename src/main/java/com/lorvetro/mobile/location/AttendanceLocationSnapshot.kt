/*
 * Bundles optional coordinates, Wi-Fi identity and mock or service flags into one value, and its
 * computed checks report which of those parts are present.
 */
package com.lorvetro.mobile.location

/**
 * Location sample taken on the phone for attendance registration.
 */
data class AttendanceLocationSnapshot(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val provider: String? = null,
    val coordinateSystem: String = "wgs84",
    val wifiSsid: String? = null,
    val wifiBssid: String? = null,
    val isMockLocation: Boolean = false,
    val locationServiceEnabled: Boolean = true,
) {
    val hasCoordinates: Boolean
        get() = latitude != null && longitude != null

    /**
     * Only the BSSID is checked, so an SSID without a BSSID gives false.
     */
    val hasWifi: Boolean
        get() = !wifiBssid.isNullOrBlank()
}

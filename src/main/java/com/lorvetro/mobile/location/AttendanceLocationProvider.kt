/*
 * Takes the phone's attendance location sample: the freshest last known fix of the enabled
 * location providers (with its provider, accuracy and mock flag), whether the system location
 * service is on, and the connected Wi-Fi's SSID and BSSID, through LocationManager and WifiManager.
 */
package com.lorvetro.mobile.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AttendanceLocationProvider {

    /** True when fine or coarse location is granted; Wi-Fi BSSIDs are readable only then too. */
    fun hasLocationPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Null without location permission; otherwise whatever of location and Wi-Fi the phone has. */
    @SuppressLint("MissingPermission")
    suspend fun capture(context: Context): AttendanceLocationSnapshot? = withContext(Dispatchers.IO) {
        if (!hasLocationPermission(context)) return@withContext null
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.isLocationEnabled
            else locationManager.getProviders(true).isNotEmpty()
        val fix: Location? = if (!enabled) null else locationManager.getProviders(true)
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        @Suppress("DEPRECATION")
        val wifi = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo
        @Suppress("DEPRECATION")
        AttendanceLocationSnapshot(
            latitude = fix?.latitude,
            longitude = fix?.longitude,
            accuracy = fix?.takeIf { it.hasAccuracy() }?.accuracy,
            provider = fix?.provider,
            wifiSsid = wifi?.ssid?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "<unknown ssid>" },
            wifiBssid = wifi?.bssid?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" },
            isMockLocation = fix != null && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) fix.isMock else fix.isFromMockProvider),
            locationServiceEnabled = enabled,
        )
    }
}

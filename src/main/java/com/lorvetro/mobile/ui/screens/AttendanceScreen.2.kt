/*
 * Runs the attendance screen's background work: loading a month's attendance overview, capturing a
 * location preview, and submitting clock-in or clock-out. Every result is written into Compose
 * MutableState holders that the caller passes in. Each action launches a coroutine on the given
 * scope, sets a busy flag, clears old messages, calls MesRepository, and then stores either the
 * data or the error message before clearing the flag. A successful overview load goes on to
 * refresh the location when permission is held. A clock action whose response has no overview
 * falls back to loadOverview.
 */
package com.lorvetro.mobile.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationProvider
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import java.time.YearMonth
import kotlinx.coroutines.launch

private fun readHasLocationPermission(state: MutableState<Boolean>): Boolean = state.value
private fun setHasLocationPermission(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPermissionRequested(state: MutableState<Boolean?>): Boolean? = state.value
private fun readErrorMessage(state: MutableState<String?>): String? = state.value
private fun readSuccessMessage(state: MutableState<String?>): String? = state.value

private fun refreshLocationPreview(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    locating: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>
) {
    // The permission flag is read again before capture so the UI reflects a grant or revoke made
    // since the last check. The locating flag is cleared only after capture returns.
    scope.launch {
        setLocating(locating, true)
        setHasLocationPermission(
            hasLocationPermission,
            AttendanceLocationProvider.hasLocationPermission(context)
        )
        val snapshot = AttendanceLocationProvider.capture(context)
        setLocationSnapshot(locationSnapshot, snapshot)
        setLocating(locating, false)
    }
}

/**
 * The month default is read from currentMonth at the moment of the call, so a reload without a
 * month argument fetches whichever month the screen shows then. YearMonth.toString gives that
 * month in yyyy-MM form for the query.
 */
private fun loadOverview(
    scope: kotlinx.coroutines.CoroutineScope,
    currentMonth: MutableState<YearMonth>,
    repository: MesRepository,
    context: android.content.Context,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    overview: MutableState<AttendanceOverviewDto?>,
    locating: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
    month: YearMonth = readCurrentMonth(currentMonth)
) {
    scope.launch {
        setLoading(loading, true)
        // Clearing the previous error first means a retry that succeeds leaves no stale message on
        // screen.
        setErrorMessage(errorMessage, null)
        when (val result = repository.fetchAttendanceOverview(month.toString())) {
            is ApiResult.Success -> {
                setOverview(overview, result.data)
                // Loading is turned off before the location refresh starts, so the overview shows
                // while the location is still being captured.
                setLoading(loading, false)
                if (AttendanceLocationProvider.hasLocationPermission(context)) {
                    // refreshLocationPreview launches its own coroutine on the same scope, so this
                    // branch returns without waiting for a location fix. Without permission, no
                    // capture is attempted here.
                    refreshLocationPreview(
                        scope = scope,
                        context = context,
                        locating = locating,
                        hasLocationPermission = hasLocationPermission,
                        locationSnapshot = locationSnapshot
                    )
                }
            }
            is ApiResult.Error -> {
                setErrorMessage(errorMessage, result.message)
                setLoading(loading, false)
            }
        }
    }
}

private fun executeClock(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    repository: MesRepository,
    actionBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
    hasLocationPermission: MutableState<Boolean>,
    overview: MutableState<AttendanceOverviewDto?>,
    currentMonth: MutableState<YearMonth>,
    loading: MutableState<Boolean>,
    locating: MutableState<Boolean>,
    isClockIn: Boolean
) {
    scope.launch {
        setActionBusy(actionBusy, true)
        setErrorMessage(errorMessage, null)
        setSuccessMessage(successMessage, null)
        // The location is captured before the request so the same snapshot is both sent to the
        // server and shown as the preview.
        val snapshot = AttendanceLocationProvider.capture(context)
        setLocationSnapshot(locationSnapshot, snapshot)
        setHasLocationPermission(
            hasLocationPermission,
            AttendanceLocationProvider.hasLocationPermission(context)
        )
        val result = if (isClockIn) {
            repository.attendanceClockIn(location = snapshot)
        } else {
            repository.attendanceClockOut(location = snapshot)
        }
        when (result) {
            is ApiResult.Success -> {
                val updatedOverview = result.data.overview
                // An overview in the response is used directly, which avoids a second request.
                // Otherwise loadOverview refetches in a separate coroutine, so the success message
                // below can appear before that reload finishes.
                if (updatedOverview != null) {
                    setOverview(overview, updatedOverview)
                } else {
                    loadOverview(
                        scope = scope,
                        currentMonth = currentMonth,
                        repository = repository,
                        context = context,
                        loading = loading,
                        errorMessage = errorMessage,
                        overview = overview,
                        locating = locating,
                        hasLocationPermission = hasLocationPermission,
                        locationSnapshot = locationSnapshot
                    )
                }
                // Appends which check the server reports as passed. For geofence with
                // distanceMeters 35 the suffix includes "距打卡点 35m"; with a null distance that part
                // is dropped. Unknown methods add nothing.
                val verificationSuffix = when (result.data.verificationMethod) {
                    "wifi" -> "（厂区 Wi-Fi 校验通过）"
                    "geofence" -> "（定位校验通过" + (result.data.distanceMeters?.let { "，距打卡点 ${it}m" }.orEmpty()) + "）"
                    "wifi_and_geofence" -> "（厂区 Wi-Fi + 定位校验通过）"
                    else -> ""
                }
                // The server's message is preferred. The fallback text depends on isClockIn, and
                // the suffix is always appended.
                setSuccessMessage(
                    successMessage,
                    (result.message
                        ?: if (isClockIn) "上班打卡成功。" else "下班打卡成功。") + verificationSuffix
                )
                setActionBusy(actionBusy, false)
            }
            is ApiResult.Error -> {
                setErrorMessage(errorMessage, result.message)
                // actionBusy is cleared on both branches, so the clock buttons are released
                // whether the request succeeds or fails.
                setActionBusy(actionBusy, false)
            }
        }
    }
}

private fun requestLocationPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionRequested: MutableState<Boolean?>,
    value: Boolean? = null
) {
    // The requested flag is written before the system dialog opens. Fine and coarse location are
    // requested together so the user can grant either precision.
    setPermissionRequested(permissionRequested, value)
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

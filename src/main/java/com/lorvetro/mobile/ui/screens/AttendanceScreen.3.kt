/*
 * Handles the attendance screen's actions: clocking in or out, confirming a month's attendance,
 * and the top bar whose action reloads the overview. All screen state lives in MutableState
 * holders that the caller owns and passes in, so these functions write their results back through
 * those holders rather than returning values. Clocking checks the overview's location policy
 * against the current permission before handing off to executeClock. Month confirmation runs in
 * the given scope, clears old messages, then either takes the overview the server returns or
 * reloads it.
 */
package com.lorvetro.mobile.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationProvider
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import com.lorvetro.mobile.ui.components.MesTopBar
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Decides whether a clock action can run now or must first wait for location permission;
 * useSnapshotWhenPossible is passed unchanged to whichever path is taken.
 */
private fun doClock(
    scope: CoroutineScope,
    context: Context,
    repository: MesRepository,
    overview: MutableState<AttendanceOverviewDto?>,
    currentMonth: MutableState<YearMonth>,
    loading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    locating: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    triggerPendingPermissionClock: MutableState<Boolean>,
    useSnapshotWhenPossible: Boolean,
) {
    val currentOverview = readOverview(overview)
    // The "== true" comparison treats a missing overview, selfClock, locationPolicy or null
    // required flag as not required, so clocking then proceeds without any permission check.
    val requiresLocation = currentOverview?.selfClock?.locationPolicy?.required == true
    // Permission is re-read from the system on every call and stored, so a grant or revoke made
    // outside the app is seen by the check below.
    val permissionGranted = AttendanceLocationProvider.hasLocationPermission(context)
    hasLocationPermission.value = permissionGranted
    // A location-bound clock policy asks for the permission first; the clock continues after the result.
    if (requiresLocation && !readHasLocationPermission(hasLocationPermission)) {
        requestLocationPermission(permissionLauncher, triggerPendingPermissionClock, useSnapshotWhenPossible)
        // Nothing is clocked on this path; any later clock depends on the pending flag handed to
        // the permission request.
        return
    }
    executeClock(
        scope = scope,
        context = context,
        repository = repository,
        overview = overview,
        currentMonth = currentMonth,
        loading = loading,
        actionBusy = actionBusy,
        errorMessage = errorMessage,
        successMessage = successMessage,
        locating = locating,
        hasLocationPermission = hasLocationPermission,
        locationSnapshot = locationSnapshot,
        useSnapshotWhenPossible = useSnapshotWhenPossible,
    )
}

private fun doConfirmMonth(
    scope: CoroutineScope,
    context: Context,
    repository: MesRepository,
    overview: MutableState<AttendanceOverviewDto?>,
    currentMonth: MutableState<YearMonth>,
    loading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    locating: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
) {
    // Uses the loaded overview's period when there is one, otherwise the selected YearMonth in its
    // ISO year-month text form.
    val targetMonth = readOverview(overview)?.period ?: readCurrentMonth(currentMonth).toString()
    scope.launch {
        // The busy flag is raised and both messages cleared before the request, so a result from
        // an earlier action does not stay visible while this one is pending.
        setActionBusy(actionBusy, true)
        setErrorMessage(errorMessage, null)
        setSuccessMessage(successMessage, null)
        when (val result = repository.attendanceConfirm(targetMonth)) {
            is ApiResult.Success -> {
                val confirmedOverview = result.data.overview
                // If the confirm response carries an updated overview it is shown directly;
                // otherwise a full reload fetches the confirmed state.
                if (confirmedOverview != null) {
                    setOverview(overview, confirmedOverview)
                } else {
                    loadOverview(
                        scope = scope,
                        context = context,
                        repository = repository,
                        overview = overview,
                        currentMonth = currentMonth,
                        loading = loading,
                        errorMessage = errorMessage,
                        locating = locating,
                        hasLocationPermission = hasLocationPermission,
                        locationSnapshot = locationSnapshot,
                    )
                }
                // A message from the server wins; the fixed confirmation text is used only when
                // that message is null.
                setSuccessMessage(successMessage, result.message ?: "已完成月度考勤确认。")
                setActionBusy(actionBusy, false)
            }
            is ApiResult.Error -> {
                // On failure the current overview is left as it was; only the error is shown and
                // the busy flag released.
                setErrorMessage(errorMessage, result.message)
                setActionBusy(actionBusy, false)
            }
        }
    }
}

/**
 * Shows the employee's name and plant once an overview is loaded, or a fixed tagline before that;
 * the bar's action reloads the overview.
 */
@Composable
private fun AttendanceTopBar(
    overview: MutableState<AttendanceOverviewDto?>,
    scope: CoroutineScope,
    context: Context,
    repository: MesRepository,
    currentMonth: MutableState<YearMonth>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    locating: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
) {
    val currentOverview = readOverview(overview)
    MesTopBar(
        title = "我的考勤",
        subtitle = currentOverview?.employee?.let { "${it.name} · ${it.plantName}" }
            ?: "班次、出勤记录与自助打卡",
        onAction = {
            loadOverview(
                scope = scope,
                context = context,
                repository = repository,
                overview = overview,
                currentMonth = currentMonth,
                loading = loading,
                errorMessage = errorMessage,
                locating = locating,
                hasLocationPermission = hasLocationPermission,
                locationSnapshot = locationSnapshot,
            )
        },
    )
}

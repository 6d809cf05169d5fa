/*
 * Runs the monthly attendance screen. Every piece of UI state is created here as a remembered
 * MutableState and handed by reference to top-level helpers, which read and write the same
 * objects. The helpers are the loader, the clock action, the location preview, the top bar and the
 * content. The LaunchedEffect loads the overview for the selected month and reloads it whenever
 * the month changes. The permission launcher either resumes the check-in or check-out that was
 * waiting on it or refreshes the location preview. The small read and set functions at the end
 * only get or assign a state's value.
 */
package com.lorvetro.mobile.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationProvider
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import com.lorvetro.mobile.ui.theme.MesColors
import java.time.YearMonth

/**
 * The caller supplies navigation through onOpenDay and onQuickCorrection. Every other piece of
 * state is owned and remembered here, so it survives recomposition but is lost when the screen
 * leaves composition.
 */
@Composable
fun AttendanceScreen(
    repository: MesRepository,
    onOpenDay: (String) -> Unit,
    onQuickCorrection: (ApprovalPrefillArgs) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val month = remember { mutableStateOf(YearMonth.now()) }
    val overview = remember { mutableStateOf<AttendanceOverviewDto?>(null) }
    // Starts true because the effect below begins loading on the first composition.
    val isLoading = remember { mutableStateOf(true) }
    val isClocking = remember { mutableStateOf(false) }
    val isLocating = remember { mutableStateOf(false) }
    val locationSnapshot = remember { mutableStateOf<AttendanceLocationSnapshot?>(null) }
    // Checked once when first composed. After that, the launcher callback updates it with the
    // result of each permission request.
    val hasLocationPermission = remember {
        mutableStateOf(AttendanceLocationProvider.hasLocationPermission(context))
    }
    // Clock action waiting for the permission result: true = check in, false = check out
    val pendingIsCheckIn = remember { mutableStateOf<Boolean?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val clockCountdownSeconds = remember { mutableStateOf<Int?>(null) }

    // The key is the month's current value. Reading it here makes the effect restart whenever
    // month.value changes, which cancels the running load and starts one for the new month. For
    // example, moving one month back gives a new YearMonth key and triggers a fresh load.
    LaunchedEffect(readMonth(month)) {
        loadOverview(
            scope,
            month,
            repository,
            context,
            isLoading,
            message,
            overview,
            isLocating,
            hasLocationPermission,
            locationSnapshot,
            readMonth(month),
        )
    }

    // Permission counts as granted if the result grants either fine or coarse location. It also
    // counts if the provider reports permission is already held, even when neither entry in the
    // result is true.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            AttendanceLocationProvider.hasLocationPermission(context)
        hasLocationPermission.value = granted
        // The pending action is read and then cleared before anything runs, so a later permission
        // result cannot replay the same check-in or check-out.
        val nextClock = pendingIsCheckIn.value
        pendingIsCheckIn.value = null
        if (hasLocationPermission.value) {
            // A non-null value means a clock tap was waiting on permission, and true or false
            // chooses check-in or check-out. A null value means no clock tap was waiting, so only
            // the location preview is refreshed.
            if (nextClock != null) {
                executeClock(
                    scope,
                    context,
                    repository,
                    isClocking,
                    message,
                    clockCountdownSeconds,
                    locationSnapshot,
                    hasLocationPermission,
                    overview,
                    month,
                    isLoading,
                    isLocating,
                    nextClock,
                )
            } else {
                refreshLocationPreview(scope, context, isLocating, hasLocationPermission, locationSnapshot)
            }
        } else {
            // When permission is denied, the pending action is dropped and this message explains
            // that location and the Wi-Fi BSSID cannot be collected.
            message.value = "未授予定位权限，无法采集厂区位置与 Wi-Fi BSSID，请在系统设置中允许定位权限。"
        }
    }

    Scaffold(
        topBar = {
            AttendanceTopBar(
                scope,
                repository,
                context,
                overview,
                month,
                isLoading,
                message,
                isLocating,
                hasLocationPermission,
                locationSnapshot,
            )
        },
        containerColor = MesColors.Background,
    ) { paddingValues ->
        AttendanceScaffoldContent(
            listState,
            scope,
            repository,
            context,
            onOpenDay,
            locationPermissionLauncher,
            onQuickCorrection,
            isLoading,
            overview,
            clockCountdownSeconds,
            message,
            month,
            isLocating,
            hasLocationPermission,
            locationSnapshot,
            pendingIsCheckIn,
            isClocking,
            paddingValues,
        )
    }
}

/**
 * Wrappers around .value access. Setting a value through these wrappers still triggers
 * recomposition of any reader.
 */
private fun readMonth(state: MutableState<YearMonth>): YearMonth = state.value

private fun readOverview(state: MutableState<AttendanceOverviewDto?>): AttendanceOverviewDto? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readClocking(state: MutableState<Boolean>): Boolean = state.value

private fun setClocking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLocating(state: MutableState<Boolean>): Boolean = state.value

private fun setLocating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLocationSnapshot(state: MutableState<AttendanceLocationSnapshot?>): AttendanceLocationSnapshot? =
    state.value

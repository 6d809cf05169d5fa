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
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.AttendanceConfirmationDto
import com.lorvetro.mobile.data.model.AttendanceExceptionDto
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.model.AttendanceRecordDto
import com.lorvetro.mobile.data.model.CorrectionPrefillDto
import com.lorvetro.mobile.data.model.ScheduleDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationProvider
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import java.math.BigDecimal
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller supplies navigation through onOpenAttendanceDay and onOpenRepairApproval. Every other piece of
 * state is owned and remembered here, so it survives recomposition but is lost when the screen
 * leaves composition.
 */
@Composable
fun AttendanceScreen(
    repository: MesRepository,
    onOpenAttendanceDay: (String) -> Unit,
    onOpenRepairApproval: (ApprovalPrefillArgs) -> Unit,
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
    val successMessage = remember { mutableStateOf<String?>(null) }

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
                    successMessage,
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
                overview,
                scope,
                context,
                repository,
                month,
                isLoading,
                message,
                isLocating,
                hasLocationPermission,
                locationSnapshot,
            )
        },
        containerColor = MesColors.background,
    ) { paddingValues ->
        AttendanceScreenContent(
            listState,
            scope,
            repository,
            context,
            onOpenAttendanceDay,
            locationPermissionLauncher,
            onOpenRepairApproval,
            isLoading,
            overview,
            successMessage,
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
/*
 * Runs the attendance screen's background work: loading a month's attendance overview, capturing a
 * location preview, and submitting clock-in or clock-out. Every result is written into Compose
 * MutableState holders that the caller passes in. Each action launches a coroutine on the given
 * scope, sets a busy flag, clears old messages, calls MesRepository, and then stores either the
 * data or the error message before clearing the flag. A successful overview load goes on to
 * refresh the location when permission is held. A clock action whose response has no overview
 * falls back to loadOverview.
 */

private fun readHasLocationPermission(state: MutableState<Boolean>): Boolean = state.value
private fun setHasLocationPermission(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPendingClockIn(state: MutableState<Boolean?>): Boolean? = state.value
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
    month: YearMonth = readMonth(currentMonth)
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
    pendingClockIn: MutableState<Boolean?>,
    isClockIn: Boolean? = null
) {
    // The pending clock action is written before the system dialog opens. Fine and coarse location
    // are requested together so the user can grant either precision.
    setPendingClockIn(pendingClockIn, isClockIn)
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}
/*
 * Handles the attendance screen's actions: clocking in or out, confirming a month's attendance,
 * and the top bar whose action reloads the overview. All screen state lives in MutableState
 * holders that the caller owns and passes in, so these functions write their results back through
 * those holders rather than returning values. Clocking checks the overview's location policy
 * against the current permission before handing off to executeClock. Month confirmation runs in
 * the given scope, clears old messages, then either takes the overview the server returns or
 * reloads it.
 */

/**
 * Decides whether a clock action can run now or must first wait for location permission;
 * isClockIn is passed unchanged to whichever path is taken.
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
    pendingClockIn: MutableState<Boolean?>,
    isClockIn: Boolean,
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
        requestLocationPermission(permissionLauncher, pendingClockIn, isClockIn)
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
        isClockIn = isClockIn,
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
    val targetMonth = readOverview(overview)?.period ?: readMonth(currentMonth).toString()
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
        onRefresh = {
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
/*
 * Renders one employee's attendance month as a single scrolling list, driven entirely by
 * MutableState holders that the caller owns and passes in. Reads and writes go to those same
 * holders: the month arrows write visibleMonth, and the location and clock actions hand the
 * holders on to requestLocationPermission, refreshLocationPreview and doClock. Whatever
 * overview.value holds decides which sections appear. The order is fixed: banners, month
 * navigation, then either an unbound-profile card or the clock card, followed by confirmation,
 * open exceptions, summary, records and schedule, with a bottom spacer last. When overview is
 * null, only the banners, the navigation card and the spacer are emitted.
 */

// Scaffold body of the attendance screen: month navigation, clock card, confirmation,
// open exceptions, summary, records and the monthly schedule.
@Composable
internal fun AttendanceScreenContent(
    listState: LazyListState,
    scope: CoroutineScope,
    repository: MesRepository,
    context: Context,
    onOpenDay: (String) -> Unit,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onCreateCorrection: (ApprovalPrefillArgs) -> Unit,
    isLoading: MutableState<Boolean>,
    overview: MutableState<AttendanceOverviewDto?>,
    noticeMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    visibleMonth: MutableState<YearMonth>,
    isLocating: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
    pendingClockIn: MutableState<Boolean?>,
    isSubmitting: MutableState<Boolean>,
    paddingValues: PaddingValues,
) {
    // The full-screen loader appears only while loading with no data yet. A reload that already
    // has an overview keeps the old list on screen instead of blanking it, and the early return
    // emits nothing else.
    if (isLoading.value && overview.value == null) {
        LoadingView("正在加载个人考勤...")
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Notice and error banners are independent and each needs non-blank text, so both can show
        // at once, with the notice above the error.
        if (!noticeMessage.value.isNullOrBlank()) {
            item { FeedbackBanner(noticeMessage.value!!, isError = false) }
        }
        if (!errorMessage.value.isNullOrBlank()) {
            item { RetryBanner(scope, repository, context, errorMessage, overview, visibleMonth, isLoading, isLocating, hasLocationPermission, locationSnapshot) }
        }

        // 月份导航
        item {
            // The navigation card is always present, even before data arrives, so the month can be
            // changed while the overview is empty.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = MesColors.surface),
                border = BorderStroke(1.dp, MesColors.border),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The click changes visibleMonth and fetches nothing itself; the screen's
                    // effect keyed on the month reloads the overview.
                    IconButton(onClick = { visibleMonth.value = visibleMonth.value.minusMonths(1) }, content = AttendanceScreenSingletons.previousMonthIcon)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${visibleMonth.value.year}年 ${visibleMonth.value.monthValue}月",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The first tap returns to the current month; once there, a tap opens
                        // the overview's activeWorkDate, which can differ from the calendar day,
                        // as the clock card shows.
                        TextButton(onClick = { onTodayClicked(onOpenDay, visibleMonth, overview) }, content = AttendanceScreenSingletons.todayText)
                    }
                    IconButton(onClick = { visibleMonth.value = visibleMonth.value.plusMonths(1) }, content = AttendanceScreenSingletons.nextMonthIcon)
                }
            }
        }

        // Reading overview once into a local lets the smart cast work, and every item built in
        // this pass then reads the same object.
        val data = overview.value
        if (data != null) {
            // Without an employee profile, every later section is skipped. The server's message is
            // preferred, with fixed text used only when it is null.
            if (!data.hasEmployeeProfile) {
                item {
                    EmptyStateCard(
                        "未绑定员工档案",
                        data.message ?: "请联系人事管理员在后台绑定员工档案后再查看考勤。",
                    )
                }
            } else {
                // 今日打卡卡片（含定位 & Wi-Fi 处理）
                item {
                    val selfClock = data.selfClock
                    // The cross-day badge needs currentShift, its shift and isCrossDay all present
                    // and true. A null anywhere in the chain shows no badge.
                    SectionCard(title = "当前班次与上下班打卡", badge = if (data.currentShift?.shift?.isCrossDay == true) "跨日夜班" else null, badgeColor = MesColors.info) {
                        // Branch order matters: no schedule first, then holiday ahead of rest day,
                        // then the shift's displayName. The "常规出勤" fallback covers a schedule
                        // entry that has no shift object.
                        val shiftName = when {
                            data.currentShift == null -> "当日暂无排班记录"
                            data.currentShift?.isHoliday == true -> "节假日休息"
                            data.currentShift?.isRestDay == true -> "排班休息日"
                            else -> data.currentShift?.shift?.displayName ?: "常规出勤"
                        }
                        // The suffix appears only when activeWorkDate and calendarToday differ.
                        // For example, if the work date is the day before the calendar day because
                        // a night shift spans midnight, the natural day is shown in brackets.
                        Text("系统归属工作日：${data.activeWorkDate}${if (data.activeWorkDate != data.calendarToday) "（按跨日班次归属，自然日 ${data.calendarToday}）" else ""}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text("班次安排：$shiftName", color = MesColors.textSecondary, fontSize = 13.sp)

                        // The current record line is optional. A missing clock-in or clock-out
                        // shows as "未打", and "（次日）" is appended when the record is cross-day.
                        val currentRecord = selfClock?.currentRecord
                        if (currentRecord != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "当前打卡（${currentRecord.workDate}）：上班 ${currentRecord.clockInLocal ?: "未打"} · 下班 ${currentRecord.clockOutLocal ?: "未打"}${if (currentRecord.isCrossDay) "（次日）" else ""}",
                                color = MesColors.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }

                        Spacer(Modifier.height(10.dp))

                        // Clock controls need mobileClockEnabled to be exactly true. The else-if
                        // only runs when selfClock is non-null and its reason is non-blank,
                        // because a null selfClock makes the safe-call chain null and
                        // isNullOrBlank true. That is why the later !! calls hold.
                        if (selfClock?.mobileClockEnabled == true) {
                            val policy = selfClock.locationPolicy
                            // The location panel shows when the policy requires location, or when
                            // a snapshot already exists. A snapshot from an earlier refresh
                            // therefore stays visible even when no check is required.
                            if (policy?.required == true || locationSnapshot.value != null) {
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(10.dp),
                                    color = MesColors.background,
                                    border = BorderStroke(1.dp, MesColors.border),
                                ) {
                                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // With a required policy that has both a geofence of
                                            // radius 200 and a Wi-Fi whitelist, this produces
                                            // "位置校验：已启用（围栏 200m / 厂区 Wi-Fi）". If it is required
                                            // but has neither, the brackets are dropped.
                                            val policyText = if (policy?.required == true) {
                                                val parts = mutableListOf<String>()
                                                if (policy.hasGeofence) parts.add("围栏 ${policy.radiusMeters}m")
                                                if (policy.hasWifiWhitelist) parts.add("厂区 Wi-Fi")
                                                "位置校验：已启用" + if (parts.isNotEmpty()) "（${parts.joinToString(" / ")}）" else ""
                                            } else "位置与 Wi-Fi 状态"
                                            Text(policyText, color = MesColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

                                            // Permission is checked against the system through the
                                            // provider at click time, while the label below reads
                                            // the hasLocationPermission state, so the two can
                                            // disagree until that state is updated. The button is
                                            // disabled while locating or submitting, so a refresh
                                            // cannot start during either.
                                            TextButton(
                                                onClick = {
                                                    if (!AttendanceLocationProvider.hasLocationPermission(context)) {
                                                        requestLocationPermission(launcher, pendingClockIn, null)
                                                    } else {
                                                        refreshLocationPreview(scope, context, isLocating, hasLocationPermission, locationSnapshot)
                                                    }
                                                },
                                                enabled = !isLocating.value && !isSubmitting.value,
                                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                                            ) {
                                                // Label priority: locating wins over missing
                                                // permission, which wins over the plain refresh
                                                // text.
                                                Text(
                                                    if (isLocating.value) "定位中..." else if (!hasLocationPermission.value) "授权定位" else "刷新位置",
                                                    fontSize = 12.sp,
                                                )
                                            }
                                        }

                                        val snapshot = locationSnapshot.value
                                        // The first matching branch wins: missing permission, then
                                        // locating, then no snapshot, and only then the snapshot
                                        // details joined with " · ". The whole line turns to the
                                        // danger colour when the snapshot reports mock location.
                                        Text(
                                            when {
                                                !hasLocationPermission.value -> "尚未授予定位权限（打卡时将请求权限以读取位置与 Wi-Fi BSSID）"
                                                isLocating.value -> "正在采集原生定位与当前 Wi-Fi..."
                                                snapshot == null -> "点击「刷新位置」或直接打卡采集当前位置"
                                                else -> buildList {
                                                    // A connected network with no SSID still shows a
                                                    // generic label, and the BSSID is printed as-is in
                                                    // parentheses.
                                                    if (snapshot.hasWifi) add("Wi-Fi：${snapshot.wifiSsid ?: "已连 Wi-Fi"} (${snapshot.wifiBssid})") else add("Wi-Fi：未连接或未获取 BSSID")
                                                    // toInt truncates accuracy, so 12.8 shows as ±12m.
                                                    // trim removes the trailing space when accuracy is
                                                    // null. Without coordinates, a disabled location
                                                    // service is reported ahead of the indoor Wi-Fi
                                                    // hint.
                                                    if (snapshot.hasCoordinates) add("定位：${snapshot.provider ?: "native"} ${snapshot.accuracy?.let { "±${it.toInt()}m" } ?: ""}".trim()) else if (!snapshot.locationServiceEnabled) add("定位：系统定位服务未开启") else add("定位：暂未获取坐标（室内可走厂区 Wi-Fi）")
                                                    if (snapshot.isMockLocation) add("警告：检测到模拟定位")
                                                }.joinToString(" · ")
                                            },
                                            color = if (snapshot?.isMockLocation == true) MesColors.danger else MesColors.textSecondary,
                                            fontSize = 11.sp,
                                        )
                                    }
                                }
                                Spacer(Modifier.height(10.dp))
                            }

                            // Both buttons take weight(1f), so they split the row width equally.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                // doClock receives true for clock-in. The button is enabled only
                                // when the server allows clock-in and no submission is running.
                                // The last argument is isSubmitting && canClockIn, and
                                // isSubmitting does not record which button was pressed, so it is
                                // true on both buttons whenever both actions are allowed.
                                BigActionButton(
                                    "上班打卡",
                                    {
                                        doClock(context = context, overview = overview, hasLocationPermission = hasLocationPermission, permissionLauncher = launcher, pendingClockIn = pendingClockIn, scope = scope, repository = repository, actionBusy = isSubmitting, errorMessage = errorMessage, successMessage = noticeMessage, locationSnapshot = locationSnapshot, currentMonth = visibleMonth, loading = isLoading, locating = isLocating, isClockIn = true)
                                    },
                                    Modifier.weight(1f),
                                    MesColors.primary,
                                    selfClock.canClockIn && !isSubmitting.value,
                                    isSubmitting.value && selfClock.canClockIn,
                                )
                                // The same wiring as clock-in, but passing false to doClock and
                                // gated on canClockOut.
                                BigActionButton(
                                    "下班打卡",
                                    {
                                        doClock(context = context, overview = overview, hasLocationPermission = hasLocationPermission, permissionLauncher = launcher, pendingClockIn = pendingClockIn, scope = scope, repository = repository, actionBusy = isSubmitting, errorMessage = errorMessage, successMessage = noticeMessage, locationSnapshot = locationSnapshot, currentMonth = visibleMonth, loading = isLoading, locating = isLocating, isClockIn = false)
                                    },
                                    Modifier.weight(1f),
                                    MesColors.success,
                                    selfClock.canClockOut && !isSubmitting.value,
                                    isSubmitting.value && selfClock.canClockOut,
                                )
                            }
                        } else if (!selfClock?.mobileClockDisabledReason.isNullOrBlank()) {
                            // 移动端打卡未开放时展示原因
                            Text(selfClock!!.mobileClockDisabledReason!!, color = MesColors.warning, fontSize = 12.sp)
                        }
                    }
                }

                // 月度打卡确认
                data.confirmation?.let { confirmation ->
                    item {
                        // Badge text priority: locked beats confirmed, which beats zero records.
                        // Colour follows a different order: confirmed is green even when locked,
                        // locked but unconfirmed is grey, and everything else is warning. For
                        // example, a locked and confirmed period reads "已月结锁定" in green.
                        SectionCard(
                            title = "月度考勤确认",
                            badge = when {
                                confirmation.periodLocked -> "已月结锁定"
                                confirmation.isConfirmed -> "已确认"
                                confirmation.totalRecords == 0 -> "暂无记录"
                                else -> "待确认"
                            },
                            badgeColor = if (confirmation.isConfirmed) MesColors.success else if (confirmation.periodLocked) MesColors.textSecondary else MesColors.warning,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Text("核对周期：${confirmation.statementPeriod}", color = MesColors.textSecondary, fontSize = 12.sp)
                                    // The pill repeats the confirmed state beside the period label
                                    // only once the month is confirmed.
                                    if (confirmation.isConfirmed) {
                                        StatusPill(text = "已确认", color = MesColors.success, background = MesColors.success.copy(alpha = 0.12f))
                                    }
                                }

                                // Messages are collected in a fixed order, and each count appears
                                // only when above zero. The BigDecimal comparisons use compareTo,
                                // which ignores scale, so a value of 0.00 counts as zero and adds
                                // no line.
                                val confMsgs = mutableListOf<String>()
                                if (confirmation.abnormalCount > 0) confMsgs.add("本月存在 ${confirmation.abnormalCount} 条异常（缺卡/迟到/早退等），请逐条核对并发起补卡 / 申述")
                                if (confirmation.openExceptionCount > 0) confMsgs.add("尚有 ${confirmation.openExceptionCount} 条待处理考勤异常")
                                if (confirmation.correctionSubmittedCount > 0) confMsgs.add("已提交 ${confirmation.correctionSubmittedCount} 条补卡待审批")
                                if (confirmation.leaveHours.toBigDecimal() > BigDecimal.ZERO) confMsgs.add("本月请假 ${confirmation.leaveHours} 小时")
                                if (confirmation.outingHours.toBigDecimal() > BigDecimal.ZERO) confMsgs.add("本月外出 ${confirmation.outingHours} 小时")

                                // Any message produces the warning box. With no messages, the "no
                                // anomalies" line needs at least one record and an unconfirmed
                                // month. A confirmed or empty month shows only the period row.
                                if (confMsgs.isNotEmpty()) {
                                    Surface(
                                        shape = RoundedCornerShape(10.dp),
                                        color = MesColors.warning.copy(alpha = 0.08f),
                                        border = BorderStroke(1.dp, MesColors.warning.copy(alpha = 0.2f)),
                                    ) {
                                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Text("本月考勤差异明细：", color = MesColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                            confMsgs.forEach { msg ->
                                                Text("• $msg", color = MesColors.textSecondary, fontSize = 12.sp)
                                            }
                                        }
                                    }
                                } else if (confirmation.totalRecords > 0 && !confirmation.isConfirmed) {
                                    Text("本月已记录 ${confirmation.workedHours} 工时，未发现明显异常。", color = MesColors.textSecondary, fontSize = 12.sp)
                                }
                                ConfirmationCard(confirmation, scope, repository, context, isSubmitting, overview, visibleMonth, errorMessage, locationSnapshot, noticeMessage, isLoading, isLocating, hasLocationPermission)
                            }
                        }
                    }
                }

                // 待处理异常列表
                if (data.openExceptions.isNotEmpty()) {
                    // All exceptions render inside one lazy item, so they are composed together
                    // rather than recycled one by one. Each card opens its own workDate when
                    // tapped.
                    item {
                        SectionCard(
                            title = "待处理考勤异常",
                            badge = "${data.openExceptions.size} 条",
                            badgeColor = MesColors.danger,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                data.openExceptions.forEach { exception ->
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onExceptionDateClicked(onOpenDay, exception) },
                                        shape = RoundedCornerShape(12.dp),
                                        color = MesColors.dangerBg.copy(alpha = 0.5f),
                                        border = BorderStroke(1.dp, MesColors.danger.copy(alpha = 0.25f)),
                                    ) {
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                                Text("${exception.workDate} · ${exception.exceptionTypeLabel}", color = MesColors.danger, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                                StatusPill(text = exception.statusLabel, color = MesColors.warning, background = Color.White)
                                            }
                                            exception.shift?.let { Text("班次：${it.displayName}", color = MesColors.textSecondary, fontSize = 12.sp) }
                                            exception.detail?.let { Text(it, color = MesColors.textPrimary, fontSize = 13.sp) }

                                            // A linked correction document replaces the button. A
                                            // null approval status label leaves empty brackets
                                            // after the document number. The button needs both the
                                            // overview-level canSubmitCorrection flag and a
                                            // prefill on this exception.
                                            if (exception.approvalDocNo != null) {
                                                Text("已关联补卡单：${exception.approvalDocNo}（${exception.approvalStatusLabel ?: ""}）", color = MesColors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                            } else if (data.canSubmitCorrection && exception.correctionPrefill != null) {
                                                Spacer(Modifier.height(8.dp))
                                                // The whole prefill object goes to
                                                // onCreateCorrection. The button label uses the
                                                // prefill's workDate, not the exception's.
                                                Button(
                                                    onClick = { onCorrectionClicked(onCreateCorrection, data, exception.correctionPrefill, exception) },
                                                    modifier = Modifier.fillMaxWidth().height(44.dp),
                                                    shape = RoundedCornerShape(10.dp),
                                                    colors = ButtonDefaults.buttonColors(containerColor = MesColors.danger),
                                                ) {
                                                    Text("打开并带入 ${exception.correctionPrefill!!.workDate} 发起补卡", fontWeight = FontWeight.Bold)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 出勤汇总
                data.summary?.let { summary ->
                    item {
                        // Three equal-width tiles. Values are printed with toString, so a number
                        // with scale shows as given, for example 8.50h.
                        SectionCard(title = "本月出勤汇总") {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                KpiTile("出勤天数", "${summary.presentDays} 天", modifier = Modifier.weight(1f))
                                KpiTile("累计工时", "${summary.workedHours}h", modifier = Modifier.weight(1f))
                                KpiTile("加班 / 请假", "${summary.overtimeHours}h / ${summary.leaveHours}h", modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }

                // 月度明细
                item(content = AttendanceScreenSingletons.recordsHeader)

                // The placeholder shows only when the record list is empty. Otherwise each record
                // becomes its own lazy item keyed by id, and LazyColumn throws on duplicate keys,
                // so ids must be unique within the list.
                if (data.records.isEmpty()) {
                    item(content = AttendanceScreenSingletons.emptyRecordsCard)
                } else {
                    attendanceDayItems(data.records) { record -> DayOpenAction(onOpenDay, record)() }
                }

                // 月度完整排班表
                if (data.schedules.isNotEmpty()) {
                    item {
                        SectionCard(title = "本月完整排班表", badge = "${data.schedules.size} 天") {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // A row is highlighted when its date matches either the active
                                // work date or the calendar day. Around a cross-day shift, two
                                // rows can therefore both carry the "今日" pill.
                                data.schedules.forEachIndexed { index, s ->
                                    val isToday = s.workDate == data.activeWorkDate || s.workDate == data.calendarToday
                                    val bg = if (isToday) MesColors.primary.copy(alpha = 0.08f) else Color.Transparent
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(bg, RoundedCornerShape(8.dp))
                                            .clickable { onScheduleDateClicked(onOpenDay, s) }
                                            .padding(horizontal = 6.dp, vertical = 6.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(s.workDate, color = if (isToday) MesColors.primary else MesColors.textPrimary, fontSize = 14.sp, fontWeight = if (isToday) FontWeight.Bold else FontWeight.Medium)
                                            if (isToday) StatusPill(text = "今日", color = MesColors.primary, background = MesColors.primary.copy(alpha = 0.14f))
                                        }
                                        // Status priority is holiday, then rest day, then shift
                                        // name, then a dash. The info colour depends only on the
                                        // shift being cross-day, so it also applies to holiday or
                                        // rest rows that carry such a shift.
                                        val statusText = when {
                                            s.isHoliday -> "节假日"
                                            s.isRestDay -> "休息"
                                            s.shift != null -> s.shift!!.displayName
                                            else -> "—"
                                        }
                                        Text(
                                            statusText,
                                            color = if (s.shift?.isCrossDay == true) MesColors.info else MesColors.textSecondary,
                                            fontSize = 13.sp,
                                        )
                                    }
                                    // The divider goes between rows only, so the last row has none
                                    // and a single-row schedule has no divider.
                                    if (index < data.schedules.size - 1) {
                                        HorizontalDivider(color = MesColors.border)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The trailing spacer is always emitted, including when no overview has loaded, so the
        // last card is not flush with the bottom edge.
        item(content = AttendanceScreenSingletons.spacerItem)
    }
}
/*
 * Helper functions and composables for the attendance screen, all working on MutableState holders
 * that the caller creates and passes in. The set functions just write a value into a holder. The
 * click handlers pass a work date from an exception or schedule item to a picker callback, or turn
 * a correction prefill into ApprovalPrefillArgs. RetryBanner runs loadOverview again with the same
 * shared holders. ConfirmationCard shows confirmation progress and starts ConfirmMonthAction.
 * KpiTile draws one labelled figure. The composables must run inside a composition, while the
 * plain helpers can run from any click callback.
 */

// Banner, confirmation card, exception and schedule callbacks, KPI tile and small state setters
// used by the attendance screen.

private fun setMonth(state: MutableState<YearMonth>, month: YearMonth) {
    // Writing value notifies Compose, so every composable that reads this month holder recomposes.
    state.value = month
}

// Jumps back to the current month, or opens today's work date when already there.
private fun onTodayClicked(
    onPick: (String) -> Unit,
    monthState: MutableState<YearMonth>,
    overviewState: MutableState<AttendanceOverviewDto?>
) {
    // YearMonth.now() reads the system clock in the default time zone, so the target month follows
    // the device's local date.
    val today = YearMonth.now()
    // If the user has browsed to another month, the first tap only switches back. A second tap,
    // once the months match, opens a day.
    if (readMonth(monthState) != today) {
        setMonth(monthState, today)
    } else {
        // Prefers activeWorkDate and falls back to calendarToday. If the overview is not loaded or
        // both fields are null, workDate is null.
        val workDate = readOverview(overviewState)?.activeWorkDate ?: readOverview(overviewState)?.calendarToday
        // Null, empty or whitespace dates are skipped, so onPick only ever gets a non-blank date.
        // Before the overview loads, the tap does nothing.
        if (!workDate.isNullOrBlank()) {
            onPick(workDate)
        }
    }
}

/**
 * Like the other set functions, this only replaces the holder's value. Which screen state changes
 * depends entirely on the holder the caller passes.
 */
private fun setOverview(state: MutableState<AttendanceOverviewDto?>, overview: AttendanceOverviewDto?) {
    state.value = overview
}

private fun setActionBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun setErrorMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

/**
 * Has the same shape as setErrorMessage. The notice and the message are told apart only by which
 * String? holder is passed.
 */
private fun setSuccessMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setLocationSnapshot(state: MutableState<AttendanceLocationSnapshot?>, location: AttendanceLocationSnapshot?) {
    state.value = location
}

private fun setPendingClockIn(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

@Composable
private fun RetryBanner(
    scope: CoroutineScope,
    repository: MesRepository,
    context: Context,
    errorState: MutableState<String?>,
    overviewState: MutableState<AttendanceOverviewDto?>,
    monthState: MutableState<YearMonth>,
    busyState: MutableState<Boolean>,
    locatingState: MutableState<Boolean>,
    permissionState: MutableState<Boolean>,
    locationState: MutableState<AttendanceLocationSnapshot?>,
) {
    // Keeps one lambda instance across recompositions while scope, repository and context stay the
    // same, so FeedbackBanner gets a stable onAction.
    val retryAction = remember(scope, repository, context) {
        {
            // A retry reloads the overview the same way as an ordinary load.
            loadOverview(
                scope = scope,
                overview = overviewState,
                repository = repository,
                context = context,
                currentMonth = monthState,
                errorMessage = errorState,
                loading = busyState,
                locating = locatingState,
                hasLocationPermission = permissionState,
                locationSnapshot = locationState,
            )
        }
    }
    // The !! means this banner must only be composed while the error holder is non-null. A null
    // value throws NullPointerException during composition.
    FeedbackBanner(
        message = readErrorMessage(errorState)!!,
        isError = true,
        actionLabel = "重试",
        onAction = retryAction
    )
}

@Composable
private fun ConfirmationCard(
    dto: AttendanceConfirmationDto,
    scope: CoroutineScope,
    repository: MesRepository,
    context: Context,
    busyState: MutableState<Boolean>,
    overviewState: MutableState<AttendanceOverviewDto?>,
    monthState: MutableState<YearMonth>,
    errorState: MutableState<String?>,
    locationState: MutableState<AttendanceLocationSnapshot?>,
    noticeState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    locatingState: MutableState<Boolean>,
    permissionState: MutableState<Boolean>,
) {
    // For a value shaped like yyyy-MM-ddTHH:mm:ss, take(16) keeps yyyy-MM-ddTHH:mm, and the T
    // becomes a space. A null confirmedAt turns into an empty suffix through orEmpty.
    val confirmedAt = dto.confirmedAt?.let { "（最近确认：${it.take(16).replace("T", " ")}）" }.orEmpty()
    // Shows confirmedRecords against totalRecords. The latest-confirmation suffix is appended
    // directly, without a separator.
    Text(
        text = "已确认 ${dto.confirmedRecords} / ${dto.totalRecords} 条出勤记录$confirmedAt",
        color = MesColors.textSecondary,
        fontSize = 13.sp
    )
    // The confirm button appears only when the server DTO allows confirmation. Otherwise the card
    // is just the progress text.
    if (dto.canConfirm) {
        Spacer(Modifier.height(8.dp))
        // Cached the same way as the retry action. It passes all shared holders through to
        // doConfirmMonth.
        val confirmAction = remember(scope, repository, context) {
            ConfirmMonthAction(scope, overviewState, monthState, repository, busyState, errorState, noticeState, context, loadingState, locatingState, permissionState, locationState)
        }
        // Disabled while the busy holder is true, so a tap cannot start another call while one is
        // marked as in progress.
        OutlinedButton(
            onClick = confirmAction,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = !readClocking(busyState)
        ) {
            // dto.period is placed in the label as given, with no formatting.
            Text(
                text = "确认 ${dto.period} 本人考勤无误",
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Passes the exception's workDate unchanged, so the picker receives the same string the server
 * sent.
 */
private fun onExceptionDateClicked(onPick: (String) -> Unit, item: AttendanceExceptionDto) {
    onPick(item.workDate)
}

private fun onCorrectionClicked(
    onOpen: (ApprovalPrefillArgs) -> Unit,
    overview: AttendanceOverviewDto,
    prefill: CorrectionPrefillDto,
    exception: AttendanceExceptionDto
) {
    // plantId is null when the overview has no employee. The expected times and the cross-day flag
    // come straight from the prefill, and attendanceExceptionId links the approval back to this
    // exception. The title joins the prefill date and the exception type label.
    onOpen(
        ApprovalPrefillArgs(
            plantId = overview.employee?.plantId,
            kind = "office.attendance_correction",
            workDate = prefill.workDate,
            clockIn = prefill.clockIn,
            clockOut = prefill.clockOut,
            isCrossDay = prefill.isCrossDay,
            attendanceExceptionId = exception.id,
            title = "${prefill.workDate} ${exception.exceptionTypeLabel}补卡"
        )
    )
}

/**
 * Works like onExceptionDateClicked, but for a scheduled day.
 */
private fun onScheduleDateClicked(onPick: (String) -> Unit, plan: ScheduleDto) {
    onPick(plan.workDate)
}

@Composable
private fun KpiTile(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the outer Surface, so the caller controls size and placement,
    // for example sharing a row's width. The inner padding stays fixed.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = MesColors.background,
        border = BorderStroke(1.dp, MesColors.border)
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A small muted label sits above a larger bold value, with a 3 dp gap between them.
            Text(label, color = MesColors.textMuted, fontSize = 11.sp)
            Spacer(Modifier.height(3.dp))
            Text(value, color = MesColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
/*
 * Adds one full-width card per attendance record to a lazy list. Each card's outline is chosen
 * from the record's exception and missing-punch flags, and a tap hands that record to the caller.
 */

/**
 * Extension on LazyListScope, so it is called inside a lazy list builder. Rows follow the list's
 * order, and an empty list adds none.
 */
internal fun LazyListScope.attendanceDayItems(
    items: List<AttendanceRecordDto>,
    onOpenDay: (AttendanceRecordDto) -> Unit
) {
    // Rows are keyed by record id, so ids must be unique within the list.
    items(items, key = { it.id }) { dto ->
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onOpenDay(dto) },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MesColors.surface),
            // Days with an exception or a missing punch get a red outline.
            border = BorderStroke(
                1.dp,
                if (!dto.hasException && !dto.isMissingPunch) MesColors.border
                else MesColors.danger.copy(alpha = 0.5f)
            )
        ) {
            // The card only frames the row and handles the tap; AttendanceRecordCardContent draws
            // the day's details.
            AttendanceRecordCardContent(dto)(this)
        }
    }
}
/*
 * Renders one attendance record as the body of a card. The first row holds the work date, the
 * optional shift name and a coloured status badge. Below it comes a line of clock-in and clock-out
 * times, then a remark line when the record has one. Every value is read from the record given to
 * the constructor each time the content is composed.
 */

private class AttendanceRecordCardContent(private val rec: AttendanceRecordDto) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Title row: date · shift name, with the status badge on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shift is copied into a local so that the null check covers it. With no shift
                // the title is the date alone; otherwise the shift name is added after " · ".
                val shift = rec.shift
                Text(
                    "${rec.workDate}${if (shift == null) "" else " · ${shift.name}"}",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Badge colours are chosen by priority. A missing punch or an exception always
                // gives the danger pair. Otherwise the status decides: "present" gives the success
                // pair, "leave" the info pair, and any other value, including unknown ones, the
                // muted pair.
                val (fg, bg) = if (rec.isMissingPunch) {
                    MesColors.danger to MesColors.dangerBg
                } else if (rec.hasException) {
                    MesColors.danger to MesColors.dangerBg
                } else {
                    when (rec.status) {
                        "present" -> MesColors.success to MesColors.successBg
                        "leave" -> MesColors.info to MesColors.infoBg
                        else -> MesColors.textSecondary to MesColors.surfaceMuted
                    }
                }
                // A missing punch overrides the status label on the badge.
                StatusPill(
                    text = if (rec.isMissingPunch) "缺卡" else rec.statusLabel,
                    color = fg,
                    background = bg,
                )
            }
            // A null clock-in or clock-out time shows the same text the badge uses for a missing
            // punch. The next-day marker goes after the clock-out time only when clockOutIsNextDay
            // is true.
            Text(
                text = "上班：" + (rec.clockInLocal ?: "缺卡") + "    下班：" + (rec.clockOutLocal ?: "缺卡") + (if (rec.clockOutIsNextDay) "（次日）" else ""),
                color = MesColors.textSecondary,
                fontSize = 13.sp,
            )
            // Null, empty and whitespace-only remarks all become null, so the remark line is drawn
            // only when there is visible text.
            val remark = rec.remark.orEmpty().ifBlank { null }
            if (remark != null) {
                Text(
                    text = "说明：" + remark,
                    color = MesColors.primary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
/*
 * Wraps a day-open callback together with one attendance record, so that invoking it passes that
 * record's work date to the callback.
 */

private class DayOpenAction(
    private val onOpenDay: (String) -> Unit,
    private val rec: AttendanceRecordDto,
) : Function0<Unit> {
    /** Opens the day of this record by its work date. */
    override fun invoke() { onOpenDay(rec.workDate) }
}
/*
 * Bundles everything that confirming a month needs into a no-argument callback: the coroutine
 * scope, the repository, the context and the screen's mutable states for the overview, the month,
 * the busy and loading flags, location and messages. Invoking it forwards all of them unchanged to
 * doConfirmMonth, and the class keeps no state of its own.
 */

private class ConfirmMonthAction(
    private val scope: CoroutineScope,
    private val overview: MutableState<AttendanceOverviewDto?>,
    private val currentMonth: MutableState<YearMonth>,
    private val repository: MesRepository,
    private val actionBusy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val locating: MutableState<Boolean>,
    private val hasLocationPermission: MutableState<Boolean>,
    private val locationSnapshot: MutableState<AttendanceLocationSnapshot?>,
) : Function0<Unit> {
    override fun invoke() {
        // The MutableState holders are passed rather than their values, so doConfirmMonth sees the
        // values current at the moment of the call and its writes reach the screen.
        doConfirmMonth(
            scope = scope,
            overview = overview,
            currentMonth = currentMonth,
            repository = repository,
            actionBusy = actionBusy,
            errorMessage = errorMessage,
            successMessage = successMessage,
            context = context,
            loading = loading,
            locating = locating,
            hasLocationPermission = hasLocationPermission,
            locationSnapshot = locationSnapshot,
        )
    }
}
/*
 * Supplies fixed composable pieces for a monthly attendance screen: previous and next month
 * chevrons and a bold today label for month navigation, plus a list header, an empty-state card
 * and a trailing spacer. Each lambda is built once with the object and reused on every read. The
 * LazyItemScope receivers mean the last three can only be emitted from inside a lazy list item
 * block.
 */

object AttendanceScreenSingletons {
    /**
     * Unlike the approvals icons, these chevrons carry content descriptions, so screen readers
     * announce them as previous month and next month.
     */
    internal val previousMonthIcon: @Composable () -> Unit =
        {
            Icon(Icons.Default.ChevronLeft, "上个月")
        }

    internal val todayText: @Composable RowScope.() -> Unit =
        {
            Text("今天", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    internal val nextMonthIcon: @Composable () -> Unit =
        {
            Icon(Icons.Default.ChevronRight, "下个月")
        }

    internal val recordsHeader: @Composable LazyItemScope.() -> Unit =
        {
            Text("出勤明细（点击查看详情 / 更正结果）", style = MaterialTheme.typography.titleMedium)
        }

    /**
     * EmptyStateCard gets a title saying there are no records this month, and a hint to switch
     * months or wait for the factory attendance sync.
     */
    internal val emptyRecordsCard: @Composable LazyItemScope.() -> Unit =
        {
            EmptyStateCard(
                "本月暂无出勤记录",
                "切换月份或等待工厂考勤同步。",
            )
        }

    /**
     * A fixed 16 dp gap, emitted as its own list item.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
        }
}

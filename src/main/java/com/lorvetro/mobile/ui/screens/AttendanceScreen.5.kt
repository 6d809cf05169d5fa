/*
 * Helper functions and composables for the attendance screen, all working on MutableState holders
 * that the caller creates and passes in. The set functions just write a value into a holder. The
 * click handlers pass a work date from an exception or schedule item to a picker callback, or turn
 * a correction prefill into ApprovalPrefillArgs. RetryBanner runs loadOverview again with the same
 * shared holders. ConfirmationCard shows confirmation progress and starts confirmAttendance.
 * KpiTile draws one labelled figure. The composables must run inside a composition, while the
 * plain helpers can run from any click callback.
 */
package com.lorvetro.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.AttendanceConfirmationDto
import com.lorvetro.mobile.data.model.AttendanceExceptionDto
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.model.CorrectionPrefillDto
import com.lorvetro.mobile.data.model.ScheduleDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.theme.MesColors

import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

// Banner, confirmation card, exception and schedule callbacks, KPI tile and small state setters
// used by the attendance screen.
// Members used here and declared elsewhere in the file:
// fun AttendanceScreen(repository: MesRepository, onOpenDate: (String) -> Unit, onOpenApproval: (ApprovalPrefillArgs) -> Unit)
// private fun currentMonth(state: MutableState<YearMonth>): YearMonth
// private fun overviewOf(state: MutableState<AttendanceOverviewDto?>): AttendanceOverviewDto?
// private fun isBusy(state: MutableState<Boolean>): Boolean
// private fun messageOf(state: MutableState<String?>): String?
// private fun loadOverview(scope: CoroutineScope, overview: MutableState<AttendanceOverviewDto?>, repository: MesRepository, context: Context, month: MutableState<YearMonth>, error: MutableState<String?>, busy: MutableState<Boolean>, location: MutableState<AttendanceLocationSnapshot>, notice: MutableState<String?>, message: MutableState<String?>, forceRemoteLocation: Boolean = false)
// private fun confirmAttendance(scope: CoroutineScope, overviewState: MutableState<AttendanceOverviewDto?>, monthState: MutableState<YearMonth>, repository: MesRepository, busyState: MutableState<Boolean>, errorState: MutableState<String?>, locationState: MutableState<AttendanceLocationSnapshot>, context: Context, noticeState: MutableState<String?>, messageState: MutableState<String?>, pendingState: MutableState<String?>, draftState: MutableState<DcaChatDraft?>)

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
    if (currentMonth(monthState) != today) {
        setMonth(monthState, today)
    } else {
        // Prefers activeWorkDate and falls back to calendarToday. If the overview is not loaded or
        // both fields are null, workDate is null.
        val workDate = overviewOf(overviewState)?.activeWorkDate ?: overviewOf(overviewState)?.calendarToday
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

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

/**
 * Has the same shape as setMessage. The notice and the message are told apart only by which
 * String? holder is passed.
 */
private fun setNotice(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setLocation(state: MutableState<AttendanceLocationSnapshot>, location: AttendanceLocationSnapshot) {
    state.value = location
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
    locationState: MutableState<AttendanceLocationSnapshot>,
    noticeState: MutableState<String?>,
    messageState: MutableState<String?>
) {
    // Keeps one lambda instance across recompositions while scope, repository and context stay the
    // same, so FeedbackBanner gets a stable onAction.
    val retryAction = remember(scope, repository, context) {
        {
            // forceRemoteLocation is left at its default of false, so a retry reloads the overview
            // the same way as an ordinary load.
            loadOverview(
                scope = scope,
                overview = overviewState,
                repository = repository,
                context = context,
                month = monthState,
                error = errorState,
                busy = busyState,
                location = locationState,
                notice = noticeState,
                message = messageState
            )
        }
    }
    // The !! means this banner must only be composed while the error holder is non-null. A null
    // value throws NullPointerException during composition.
    FeedbackBanner(
        text = messageOf(errorState)!!,
        error = true,
        actionText = "重试",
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
    locationState: MutableState<AttendanceLocationSnapshot>,
    noticeState: MutableState<String?>,
    messageState: MutableState<String?>,
    pendingState: MutableState<String?>,
    draftState: MutableState<DcaChatDraft?>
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
        // Cached the same way as the retry action. It passes all shared holders, including pending
        // and draft, through to confirmAttendance.
        val confirmAction = remember(scope, repository, context) {
            {
                confirmAttendance(
                    scope = scope,
                    overviewState = overviewState,
                    monthState = monthState,
                    repository = repository,
                    busyState = busyState,
                    errorState = errorState,
                    locationState = locationState,
                    context = context,
                    noticeState = noticeState,
                    messageState = messageState,
                    pendingState = pendingState,
                    draftState = draftState
                )
            }
        }
        // Disabled while the busy holder is true, so a tap cannot start another call while one is
        // marked as in progress.
        OutlinedButton(
            onClick = confirmAction,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = !isBusy(busyState)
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
    // come straight from the prefill, and anomalyId links the approval back to this exception. The
    // title joins the prefill date and the exception type label.
    onOpen(
        ApprovalPrefillArgs(
            plantId = overview.employee?.plantId,
            processCode = "office.attendance_correction",
            sourceWorkDate = prefill.workDate,
            expectedCheckInTime = prefill.clockIn,
            expectedCheckOutTime = prefill.clockOut,
            isCrossDay = prefill.isCrossDay,
            anomalyId = exception.id,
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

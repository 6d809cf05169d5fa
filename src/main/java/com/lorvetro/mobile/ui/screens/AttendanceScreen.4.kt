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
package com.lorvetro.mobile.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.model.CorrectionPrefillDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.location.AttendanceLocationProvider
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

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
    onCreateCorrection: (CorrectionPrefillDto) -> Unit,
    isLoading: MutableState<Boolean>,
    overview: MutableState<AttendanceOverviewDto?>,
    noticeMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    visibleMonth: MutableState<LocalDate>,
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
            item { FeedbackBanner(errorMessage.value!!) }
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
                    // minusMonths clamps the day to the target month's length, e.g. the 31st of
                    // March becomes the 29th of February in a leap year. Only the month and year
                    // are displayed. The click changes visibleMonth and fetches nothing itself.
                    IconButton(onClick = { visibleMonth.value = visibleMonth.value.minusMonths(1) }) {
                        Icon(Icons.Default.ChevronLeft, contentDescription = "上一月")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${visibleMonth.value.year}年 ${visibleMonth.value.monthValue}月",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Resets visibleMonth to the device's calendar date, then opens the
                        // overview's activeWorkDate if one exists. With a null overview or a null
                        // activeWorkDate, only the month resets. activeWorkDate can differ from
                        // the calendar day, as the clock card shows.
                        TextButton(onClick = {
                            visibleMonth.value = LocalDate.now()
                            overview.value?.activeWorkDate?.let { active -> onOpenDay(active) }
                        }) {
                            Text("回到今天")
                        }
                    }
                    IconButton(onClick = { visibleMonth.value = visibleMonth.value.plusMonths(1) }) {
                        Icon(Icons.Default.ChevronRight, contentDescription = "下一月")
                    }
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
                                        doClock(context, overview, hasLocationPermission, launcher, pendingClockIn, scope, repository, isSubmitting, errorMessage, noticeMessage, locationSnapshot, visibleMonth, isLoading, isLocating, true)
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
                                        doClock(context, overview, hasLocationPermission, launcher, pendingClockIn, scope, repository, isSubmitting, errorMessage, noticeMessage, locationSnapshot, visibleMonth, isLoading, isLocating, false)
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
                                        StatusPill(text = "已确认", textColor = MesColors.success, bgColor = MesColors.success.copy(alpha = 0.12f))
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
                                if (confirmation.leaveHours > BigDecimal.ZERO) confMsgs.add("本月请假 ${confirmation.leaveHours} 小时")
                                if (confirmation.outingHours > BigDecimal.ZERO) confMsgs.add("本月外出 ${confirmation.outingHours} 小时")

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
                                            .clickable { onOpenDay(exception.workDate) },
                                        shape = RoundedCornerShape(12.dp),
                                        color = MesColors.dangerBg.copy(alpha = 0.5f),
                                        border = BorderStroke(1.dp, MesColors.danger.copy(alpha = 0.25f)),
                                    ) {
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                                Text("${exception.workDate} · ${exception.exceptionTypeLabel}", color = MesColors.danger, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                                StatusPill(text = exception.statusLabel, textColor = MesColors.warning, bgColor = Color.White)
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
                                                    onClick = { onCreateCorrection(exception.correctionPrefill) },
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
                item { Text("本月出勤简报详情", style = MaterialTheme.typography.titleMedium) }

                // The placeholder shows only when the record list is empty. Otherwise each record
                // becomes its own lazy item keyed by id, and LazyColumn throws on duplicate keys,
                // so ids must be unique within the list.
                if (data.records.isEmpty()) {
                    item { Text("本月暂无异常以外的常规出勤记录", color = MesColors.textSecondary, fontSize = 13.sp) }
                } else {
                    items(data.records, key = { it.id }) { record ->
                        AttendanceRecordRow(record, onOpenDay)
                    }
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
                                            .clickable { onOpenDay(s.workDate) }
                                            .padding(horizontal = 6.dp, vertical = 6.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(s.workDate, color = if (isToday) MesColors.primary else MesColors.textPrimary, fontSize = 14.sp, fontWeight = if (isToday) FontWeight.Bold else FontWeight.Medium)
                                            if (isToday) StatusPill(text = "今日", textColor = MesColors.primary, bgColor = MesColors.primary.copy(alpha = 0.14f))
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
        item { Spacer(Modifier.height(24.dp)) }
    }
}

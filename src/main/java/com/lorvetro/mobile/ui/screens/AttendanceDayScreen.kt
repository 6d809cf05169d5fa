/*
 * Shows one work day's attendance for the given date: it fetches a day bundle from the repository,
 * then lists the attendance record, an optional correction button, the day's exceptions, related
 * leave and attendance approval documents, and the raw punch log. The fetched day, the loading
 * flag and the error message are Compose state. loadAttendanceDay writes all three from a
 * coroutine on the composition's scope, and it runs when the date first appears or changes, on the top bar refresh
 * and on the retry banner. Navigation leaves only through the callbacks: back, start a correction
 * with prefilled arguments, or open an approval by id.
 */
package com.lorvetro.mobile.ui.screens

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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.AttendanceDayDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.ApprovalStatusPill
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.KeyValueRow
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AttendanceDayScreen(
    repository: MesRepository,
    workDate: String,
    onBack: () -> Unit,
    onOpenRepairApproval: (ApprovalPrefillArgs) -> Unit,
    onOpenApprovalDetail: (Long) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on workDate, so a new date resets the day to null and loading to true, which brings
    // back the full-screen spinner. errorMessage is not keyed and is cleared only when a load
    // starts.
    val day = remember(workDate) { mutableStateOf<AttendanceDayDto?>(null) }
    val loading = remember(workDate) { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Runs on the first composition and again whenever workDate changes. Refresh and retry call
    // loadAttendanceDay directly instead of restarting this effect.
    LaunchedEffect(workDate) { AttendanceDayLoadAction(scope, repository, workDate, loading, errorMessage, day)() }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "工作日考勤详情",
                subtitle = "归属工作日：$workDate",
                onBack = onBack,
                onRefresh = AttendanceDayLoadAction(scope, repository, workDate, loading, errorMessage, day)
            )
        },
        containerColor = MesColors.background
    ) { inner ->
        if (loading.value && day.value == null) {
            // The spinner replaces everything only while nothing is loaded yet. A refresh over
            // existing data keeps the list visible.
            LoadingView("正在加载当日考勤...")
            return@Scaffold
        }
        // A local copy lets the day be smart-cast after the null check.
        val d = day.value
        // Reached after a failed first load. The banner shows the repository's message, or a
        // generic text when that message is null, and its action retries.
        if (d == null) {
            Column(Modifier.padding(inner).padding(16.dp)) {
                FeedbackBanner(errorMessage.value ?: "无法加载考勤详情。", isError = true, actionLabel = "重试", onAction = AttendanceDayLoadRetry(scope, repository, workDate, loading, errorMessage, day))
            }
            return@Scaffold
        }
        // Picks the first exception that is still open or appealed and is a missing punch or
        // absence. For example, [late/open, missing_out/appealed] selects missing_out. It decides
        // the button's label and colour and the prefilled exceptionId and reason.
        val openException = d.exceptions.firstOrNull {
            (it.status == "open" || it.status == "appealed") &&
                (it.exceptionType == "missing_in" || it.exceptionType == "missing_out" || it.exceptionType == "absent")
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Only reachable with data present, so this shows that a reload failed after an
            // earlier success.
            if (!errorMessage.value.isNullOrBlank()) {
                item { FeedbackBanner(errorMessage.value!!, isError = true) }
            }
            item {
                val record = d.record
                // Falls back to the scheduled shift so that a day with no record still shows its
                // planned shift.
                val shift = record?.shift ?: d.schedule?.shift
                // Order matters: a missing punch wins over the generic exception flag, and both
                // win over the server's status label.
                val summary = when {
                    record == null -> "无记录"
                    record.isMissingPunch -> "缺卡异常"
                    record.hasException -> "有异常"
                    else -> record.statusLabel
                }
                // Colour follows the same cases as the summary: muted with no record, danger for a
                // missing punch or any exception, success otherwise.
                SectionCard(
                    title = "出勤记录（$workDate）",
                    badge = summary,
                    badgeColor = if (record == null) MesColors.textMuted
                        else if (record.isMissingPunch || record.hasException) MesColors.danger
                        else MesColors.success
                ) {
                    KeyValueRow("班次", shift?.displayName ?: "未排班")
                    if (shift?.isCrossDay == true) KeyValueRow("班次特性", "跨日夜班（下班归属本工作日）", MesColors.info, true)
                    KeyValueRow("上班时间", record?.clockInLocal ?: "缺卡", if (record?.clockInLocal == null) MesColors.danger else MesColors.textPrimary)
                    // The next-day suffix depends only on clockOutIsNextDay, so it is appended
                    // even when the time itself shows as missing.
                    KeyValueRow("下班时间", (record?.clockOutLocal ?: "缺卡") + if (record?.clockOutIsNextDay == true) "（次日）" else "", if (record?.clockOutLocal == null) MesColors.danger else MesColors.textPrimary)
                    if (record != null) {
                        KeyValueRow("出勤时长", "${record.actualMinutes} 分钟")
                        // The hours arrive as strings and are hidden only when exactly "0.00". A
                        // value such as "0" or "0.0" is still displayed.
                        if (record.approvedOvertimeHours != "0.00") KeyValueRow("已批加班", "${record.approvedOvertimeHours} 小时")
                        if (record.leaveHours != "0.00") KeyValueRow("请假时数", "${record.leaveHours} 小时")
                        if (!record.remark.isNullOrBlank()) KeyValueRow("更正/备注", record.remark ?: "", MesColors.success, true)
                    }

                    // Correction entry
                    val prefill = d.correctionPrefill
                    // Shown only when the server allows a correction and supplies prefill data.
                    // The dates and times sent come from the prefill, not from the record shown
                    // above.
                    if (d.canSubmitCorrection && prefill != null) {
                        Spacer(Modifier.height(12.dp))
                        // With an open missing_in exception on 2024-05-06 the label names that
                        // date and the reason becomes "2024-05-06 <exceptionTypeLabel>申请". Without
                        // one, the exceptionId is null and the reason falls back to "补卡".
                        BigActionButton(
                            text = if (openException != null) "带入 $workDate 发起补卡申请" else "发起当日补卡申请",
                            onClick = {
                                onOpenRepairApproval(
                                    ApprovalPrefillArgs(
                                        plantId = d.plantId,
                                        kind = "office.attendance_correction",
                                        workDate = prefill.workDate,
                                        clockIn = prefill.clockIn,
                                        clockOut = prefill.clockOut,
                                        isCrossDay = prefill.isCrossDay,
                                        attendanceExceptionId = openException?.id,
                                        title = "${prefill.workDate} ${openException?.exceptionTypeLabel ?: "补卡"}申请"
                                    )
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            color = if (openException != null) MesColors.danger else MesColors.primary
                        )
                    }
                }
            }
            if (d.exceptions.isNotEmpty()) {
                item {
                    // Only "open" turns the header red. Unlike the selection of openException
                    // above, an appealed exception counts as handled here.
                    val hasOpen = d.exceptions.any { it.status == "open" }
                    SectionCard("当日异常与处理结果", "${d.exceptions.size} 条", if (hasOpen) MesColors.danger else MesColors.success) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            d.exceptions.forEachIndexed { index, ex ->
                                Column {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(ex.exceptionTypeLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        // Only "resolved" gets the success colours. Every other
                                        // status, including open and appealed, uses the warning
                                        // colours.
                                        val (c, bg) = if (ex.status == "resolved") MesColors.success to MesColors.successBg else MesColors.warning to MesColors.warningBg
                                        StatusPill(ex.statusLabel, c, bg)
                                    }
                                    ex.detail?.let { Text(it, color = MesColors.textSecondary, fontSize = 13.sp) }
                                    if (!ex.resolutionNote.isNullOrBlank()) {
                                        Text("处理结果：${ex.resolutionNote}", color = MesColors.success, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                    }
                                }
                                // Dividers go between entries only, never after the last one. The
                                // same rule applies to the approval and punch lists below.
                                if (index < d.exceptions.lastIndex) HorizontalDivider(color = MesColors.border)
                            }
                        }
                    }
                }
            }
            if (d.relatedApprovals.isNotEmpty()) {
                item {
                    SectionCard("关联假勤审批单") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each whole row is clickable and passes only the document id outward.
                            // Loading the detail is left to the caller.
                            d.relatedApprovals.forEachIndexed { index, doc ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onOpenApprovalDetail(doc.id) }
                                        .padding(vertical = 6.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text("${doc.kindLabel} · ${doc.docNo}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        // Falls back to the document title when the server gives
                                        // no payload summary.
                                        Text(doc.payloadSummary ?: doc.title, color = MesColors.textSecondary, fontSize = 12.sp)
                                    }
                                    ApprovalStatusPill(doc.status, doc.statusLabel)
                                }
                                if (index < d.relatedApprovals.lastIndex) HorizontalDivider(color = MesColors.border)
                            }
                        }
                    }
                }
            }
            if (d.punches.isNotEmpty()) {
                item {
                    SectionCard("原始打卡流水") {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            d.punches.forEachIndexed { index, p ->
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(p.punchedAtLocal, fontWeight = FontWeight.Medium, fontSize = 14.sp)
                                        // Shows the device code when present, otherwise the punch
                                        // source.
                                        Text("${p.direction} · ${p.deviceCode ?: p.source}", color = MesColors.textMuted, fontSize = 12.sp)
                                    }
                                    // Builds a note from up to three parts. A verification method
                                    // outside the three known values adds nothing. For example,
                                    // method wifi, distance 35 and no SSID gives "厂区 Wi-Fi 校验 ·
                                    // 距打卡点 35m".
                                    val notes = buildList {
                                        when (p.verificationMethod) {
                                            "wifi" -> add("厂区 Wi-Fi 校验")
                                            "geofence" -> add("定位围栏校验")
                                            "wifi_and_geofence" -> add("厂区 Wi-Fi + 围栏校验")
                                        }
                                        p.distanceMeters?.let { add("距打卡点 ${it}m") }
                                        if (!p.wifiSsid.isNullOrBlank()) add("Wi-Fi: ${p.wifiSsid}")
                                    }.joinToString(" · ")
                                    // When no part applies, the string is empty and the note line
                                    // is omitted.
                                    if (notes.isNotBlank()) {
                                        Text(notes, color = MesColors.textSecondary, fontSize = 11.sp)
                                    }
                                }
                                if (index < d.punches.lastIndex) HorizontalDivider(color = MesColors.border)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads one work day into the screen's holders. Each call launches its own coroutine and does not
 * cancel an earlier one. On Error the previous day is kept, so a failed refresh leaves the old
 * data on screen and adds the banner.
 */
internal fun loadAttendanceDay(
    scope: CoroutineScope,
    repository: MesRepository,
    workDate: String,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    day: MutableState<AttendanceDayDto?>,
) {
    scope.launch {
        loading.value = true
        errorMessage.value = null
        when (val result = repository.fetchAttendanceDay(workDate)) {
            is ApiResult.Success -> {
                day.value = result.data
                loading.value = false
            }
            is ApiResult.Error -> {
                errorMessage.value = result.message
                loading.value = false
            }
        }
    }
}

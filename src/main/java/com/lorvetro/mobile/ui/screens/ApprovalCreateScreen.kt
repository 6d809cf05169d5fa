/*
 * Shows a form for creating a mobile approval request of one of three kinds (leave, overtime or
 * attendance correction), prefilled from ApprovalPrefillArgs, and sends it through MesRepository.
 * On first composition a LaunchedEffect loads the approval metadata, then picks a plant and a
 * kind: the caller's value where the metadata allows it, otherwise the server default or the first
 * option. The fields for every kind live in remembered state at the same time. submit() copies
 * only the selected kind's fields into a SubmitApprovalRequest and sends it under one idempotency
 * key that lasts as long as the screen. On success the new approval id goes to onSubmitted; on
 * error a banner shows the message and the input stays in place.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.ApprovalMetaDto
import com.lorvetro.mobile.data.model.SubmitApprovalRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope

import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Stateful screen: all form state is remembered here, so it survives recomposition but resets when
 * the screen leaves composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ApprovalCreateScreen(
    repository: MesRepository,
    args: ApprovalPrefillArgs = ApprovalPrefillArgs(),
    onBack: () -> Unit,
    onSubmitted: (Long) -> Unit
) {
    // This scope is tied to the composition, so an in-flight submit launched from it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null if the metadata fetch fails, which leaves the plant picker hidden and the list of
    // enabled kinds empty.
    var meta by remember { mutableStateOf<ApprovalMetaDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Created once and never replaced in this screen, so every submit, including a retry after a
    // network error, sends the same key; the retry note added in the error branch depends on that.
    val idempotencyKeyState = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // LocalDate.toString gives ISO yyyy-MM-dd. It is captured once, so the defaults below do not
    // roll over if the screen stays open past midnight.
    val today = remember { LocalDate.now().toString() }
    val selectedPlantIdState = remember { mutableStateOf(args.plantId) }
    var selectedPlantId by selectedPlantIdState
    val selectedKindState = remember { mutableStateOf(args.kind) }
    var selectedKind by selectedKindState
    val titleState = remember { mutableStateOf(args.title.orEmpty()) }
    var title by titleState
    val reasonState = remember { mutableStateOf("") }
    var reason by reasonState
    val leaveTypeState = remember { mutableStateOf("annual") }
    var leaveType by leaveTypeState
    // Every date field starts from the prefilled workDate when one is passed and falls back to
    // today, so all kinds begin on the same day.
    val leaveStartState = remember { mutableStateOf(args.workDate ?: today) }
    var leaveStart by leaveStartState
    val leaveEndState = remember { mutableStateOf(args.workDate ?: today) }
    var leaveEnd by leaveEndState
    val leaveHoursState = remember { mutableStateOf("8") }
    var leaveHours by leaveHoursState
    val overtimeDateState = remember { mutableStateOf(args.workDate ?: today) }
    var overtimeDate by overtimeDateState
    val overtimeHoursState = remember { mutableStateOf("2") }
    var overtimeHours by overtimeHoursState
    val workDateState = remember { mutableStateOf(args.workDate ?: today) }
    var workDate by workDateState
    // Clock times are plain strings in the form "yyyy-MM-dd HH:mm". A caller-supplied value
    // replaces the whole string, not just the time part.
    val clockInState = remember { mutableStateOf(args.clockIn ?: "$today 08:30") }
    var clockIn by clockInState
    val clockOutState = remember { mutableStateOf(args.clockOut ?: "$today 17:30") }
    var clockOut by clockOutState

    // Keyed on Unit, so it runs once per entry into composition and does not rerun on
    // recomposition.
    LaunchedEffect(Unit) {
        loading = true
        when (val result = repository.fetchApprovalMeta(true)) {
            is ApiResult.Success -> {
                meta = result.data
                // Priority chain, for example: with no args.plantId and defaultPlantId 5, plant 5
                // is chosen; with both null, the first plant is chosen; with no plants the result
                // is null, and submit later reports that no flow is enabled. An args.plantId that
                // is not among the plants is passed over.
                selectedPlantId = args.plantId?.takeIf { id -> result.data.plants.any { it.id == id } }
                    ?: result.data.defaultPlantId ?: result.data.plants.firstOrNull()?.id
                val defaultPlant = result.data.plants.firstOrNull { it.id == selectedPlantId }
                val kinds = defaultPlant?.enabledKinds ?: emptyList()
                // A requested kind is kept only if the chosen plant enables it. For example,
                // args.kind "office.overtime" on a plant that enables only "office.leave" falls
                // back to "office.leave". With no enabled kinds the result is null.
                selectedKind = args.kind?.takeIf { requested -> kinds.any { it.kind == requested } }
                    ?: kinds.firstOrNull()?.kind
                // Keep the chosen leave type only if the server still offers it
                if (result.data.leaveTypes.isNotEmpty() && result.data.leaveTypes.none { it.value == leaveType }) {
                    // Example: the initial "annual" is missing from the server list, so the first
                    // listed type replaces it. If the server sends no leave types, "annual" is
                    // kept.
                    leaveType = result.data.leaveTypes.first().value
                }
            }

            is ApiResult.Error -> errorMessage = result.message
        }
        // Cleared on both branches, so an error shows the form with its banner instead of an
        // endless spinner.
        loading = false
    }

    // Derived on every recomposition from the current selection; it is null while meta is null or
    // the selected id matches no plant.
    val currentPlant = meta?.plants?.firstOrNull { it.id == selectedPlantId }
    val enabledKinds = currentPlant?.enabledKinds.orEmpty()

    // The top bar subtitle changes when the screen was opened from an attendance exception, that
    // is, when attendanceExceptionId is non-null.
    Scaffold(
        topBar = {
            MesTopBar(
                "发起审批申请",
                if (args.attendanceExceptionId != null) "已从考勤缺卡记录自动带入工作日" else "仅展示所在工厂已启用流程",
                onBack
            )
        },
        containerColor = MesColors.background
    ) { inner ->
        if (loading) {
            LoadingView("正在读取可用流程...")
            // Returning from the Scaffold content lambda skips building the list entirely while
            // the metadata is loading.
            return@Scaffold
        }
        // imePadding keeps the lower fields and the submit button above the soft keyboard.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .imePadding(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The banner item is added only when the message is non-blank; the same state is read
            // again inside the item.
            if (!errorMessage.isNullOrBlank()) {
                item { FeedbackBanner(errorMessage!!, isError = true) }
            }
            // The elvis operator binds tighter than the comparison, so this reads as (size ?: 0) >
            // 1. The picker appears only when there are two or more plants; with one plant, the
            // selection made during loading stands.
            if (meta?.plants?.size ?: 0 > 1) {
                item {
                    SectionCard(title = "选择工厂") {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Switching plant keeps the current kind when the new plant enables
                            // it. Otherwise it moves to that plant's first kind, or to null, which
                            // hides the form.
                            meta!!.plants.forEach { plant ->
                                FilterChip(
                                    selected = selectedPlantId == plant.id,
                                    onClick = {
                                        selectedPlantId = plant.id
                                        val kinds = plant.enabledKinds.map { it.kind }
                                        if (selectedKind !in kinds) selectedKind = kinds.firstOrNull()
                                    },
                                    label = { Text(plant.name) }
                                )
                            }
                        }
                    }
                }
            }
            item {
                SectionCard(title = "申请类型") {
                    // Empty both when the metadata failed to load and when the selected plant
                    // enables no kinds.
                    if (enabledKinds.isEmpty()) {
                        FeedbackBanner("当前工厂未启用请假、加班或补卡审批流程，请联系流程管理员在后台开启。", false, true)
                    } else {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Picking a kind clears any error banner. The values typed for other
                            // kinds stay in state and are simply left out of the request.
                            enabledKinds.forEach { option ->
                                FilterChip(
                                    selected = selectedKind == option.kind,
                                    onClick = {
                                        selectedKind = option.kind
                                        errorMessage = null
                                    },
                                    label = { Text(option.label) }
                                )
                            }
                        }
                    }
                }
            }
            // The content card is shown only once a kind is selected. If the metadata failed, this
            // can still be the caller's requested kind.
            if (selectedKind != null) {
                item {
                    SectionCard(title = "申请内容") {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedTextField(
                                value = title,
                                onValueChange = {
                                    title = it
                                    errorMessage = null
                                },
                                label = { Text("标题") },
                                placeholder = {
                                    Text(
                                        when (selectedKind) {
                                            "office.leave" -> "例如：事假一天"
                                            "office.overtime" -> "例如：赶工加班 2 小时"
                                            else -> "例如：夜班忘打下班卡补卡"
                                        }
                                    )
                                },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // A kind other than these three shows only the title and reason fields
                            // and is submitted with every kind-specific slot set to null.
                            when (selectedKind) {
                                "office.leave" -> {
                                    Text("请假类型", color = MesColors.textMuted, fontSize = 13.sp)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Chips come from the server's leave types; if there are
                                        // none, the row is empty and leaveType keeps its default.
                                        meta?.leaveTypes.orEmpty().forEach { option ->
                                            FilterChip(
                                                selected = leaveType == option.value,
                                                onClick = { leaveType = option.value },
                                                label = { Text(option.label) }
                                            )
                                        }
                                    }
                                    // Balances are display only; nothing here checks the requested
                                    // hours against them.
                                    val balances = meta?.leaveBalances
                                    if (!balances.isNullOrEmpty()) {
                                        Text(
                                            "当前假期余额：" + balances.joinToString(" · ") { b -> "${b.name} 剩余 ${b.remainingHours}h" },
                                            color = MesColors.primary,
                                            fontSize = 12.sp,
                                        )
                                    }
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Dates are free text that this screen never parses; they
                                        // are only trimmed on submit.
                                        OutlinedTextField(
                                            value = leaveStart,
                                            onValueChange = { leaveStart = it },
                                            label = { Text("开始日期") },
                                            placeholder = { Text("YYYY-MM-DD") },
                                            singleLine = true,
                                            modifier = Modifier.weight(1f),
                                        )
                                        OutlinedTextField(
                                            value = leaveEnd,
                                            onValueChange = { leaveEnd = it },
                                            label = { Text("结束日期") },
                                            placeholder = { Text("YYYY-MM-DD") },
                                            singleLine = true,
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                    // The decimal keyboard only changes the soft keyboard layout.
                                    // The text is not checked here and is sent as a trimmed
                                    // string.
                                    OutlinedTextField(
                                        value = leaveHours,
                                        onValueChange = { leaveHours = it },
                                        label = { Text("请假时长") },
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }

                                "office.overtime" -> {
                                    // Overtime date shares the request's date slot with the
                                    // correction work date.
                                    OutlinedTextField(
                                        value = overtimeDate,
                                        onValueChange = { overtimeDate = it },
                                        label = { Text("加班日期") },
                                        placeholder = { Text("YYYY-MM-DD") },
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                    // Overtime hours start at "2" and are sent trimmed, without
                                    // any numeric check.
                                    OutlinedTextField(
                                        value = overtimeHours,
                                        onValueChange = { overtimeHours = it },
                                        label = { Text("加班时长") },
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }

                                "office.attendance_correction" -> {
                                    // Clock-out on a later calendar day than the work date means a cross-day night shift
                                    if (args.isCrossDay || clockOut.length >= 10 && clockOut.take(10) != workDate) {
                                        // Example: if the work date is day D and clockOut starts
                                        // with day D+1, the first ten characters differ and the
                                        // pill is shown. A clockOut shorter than ten characters
                                        // never triggers it unless args.isCrossDay is set.
                                        StatusPill(
                                            "跨日夜班：归属工作日 $workDate，下班时间为次日",
                                            MesColors.info,
                                            MesColors.infoBg,
                                        )
                                    }
                                    // Editing the work date also changes the cross-day check above
                                    // and the fallback title built in submit.
                                    OutlinedTextField(
                                        value = workDate,
                                        onValueChange = { workDate = it },
                                        label = { Text("工作日") },
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                    // Expected in the same "yyyy-MM-dd HH:mm" form as the
                                    // defaults; nothing here enforces it.
                                    OutlinedTextField(
                                        value = clockIn,
                                        onValueChange = { clockIn = it },
                                        label = { Text("上班时间") },
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                    // The first ten characters of this value drive the cross-day
                                    // pill.
                                    OutlinedTextField(
                                        value = clockOut,
                                        onValueChange = { clockOut = it },
                                        label = { Text("下班时间") },
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                            // Optional; a blank reason becomes a null description in the request.
                            OutlinedTextField(
                                value = reason,
                                onValueChange = { reason = it },
                                label = { Text("申请原因") },
                                minLines = 2,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // The loading flag follows submitting, which submit sets for the
                            // length of the repository call.
                            BigActionButton(
                                text = "提交申请",
                                onClick = ApprovalCreateSubmitAction(
                                    args, scope, selectedPlantIdState, selectedKindState, errorMessageState, titleState,
                                    leaveStartState, overtimeDateState, workDateState, reasonState, idempotencyKeyState,
                                    leaveTypeState, leaveEndState, leaveHoursState, overtimeHoursState, clockInState,
                                    clockOutState, repository, onSubmitted, submittingState,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                                loading = submitting
                            )
                        }
                    }
                }
            }
            // Trailing space so the last card is not flush against the bottom edge when the list
            // is scrolled to the end.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

// Hoisted from the screen so that ApprovalCreateSubmitAction can call it with the form's state
// holders; it reads the current values when the button is pressed.
private fun submit(
    args: ApprovalPrefillArgs,
    scope: CoroutineScope,
    selectedPlantIdState: MutableState<Long?>,
    selectedKindState: MutableState<String?>,
    errorMessageState: MutableState<String?>,
    titleState: MutableState<String>,
    leaveStartState: MutableState<String>,
    overtimeDateState: MutableState<String>,
    workDateState: MutableState<String>,
    reasonState: MutableState<String>,
    idempotencyKeyState: MutableState<String>,
    leaveTypeState: MutableState<String>,
    leaveEndState: MutableState<String>,
    leaveHoursState: MutableState<String>,
    overtimeHoursState: MutableState<String>,
    clockInState: MutableState<String>,
    clockOutState: MutableState<String>,
    repository: MesRepository,
    onSubmitted: (Long) -> Unit,
    submittingState: MutableState<Boolean>,
) {
    val selectedPlantId by selectedPlantIdState
    val selectedKind by selectedKindState
    val title by titleState
    val leaveStart by leaveStartState
    val overtimeDate by overtimeDateState
    val workDate by workDateState
    val reason by reasonState
    val idempotencyKey by idempotencyKeyState
    val leaveType by leaveTypeState
    val leaveEnd by leaveEndState
    val leaveHours by leaveHoursState
    val overtimeHours by overtimeHoursState
    val clockIn by clockInState
    val clockOut by clockOutState
    var errorMessage by errorMessageState
    var submitting by submittingState
    val plantId = selectedPlantId
    val kind = selectedKind
    // Both values end up null when the metadata failed to give a plant, or when the chosen
    // plant has no enabled kinds.
    if (plantId == null || kind == null) {
        errorMessage = "当前工厂未启用可发起的移动端审批流程，请联系流程管理员。"
        return
    }
    // A blank title is replaced by a default for the kind that embeds its key date. For
    // example, a leave request with an empty title uses leaveStart, and an unknown kind gets a
    // generic title.
    val finalTitle = title.trim().ifBlank {
        when (kind) {
            "office.attendance_correction" -> "补卡申请（$workDate）"
            "office.leave" -> "请假申请（$leaveStart）"
            "office.overtime" -> "加班申请（$overtimeDate）"
            else -> "移动审批申请"
        }
    }
    // An empty or whitespace-only reason is sent as null, not as an empty string.
    val description = reason.trim().takeIf { it.isNotBlank() }
    val isLeave = kind == "office.leave"
    val isOvertime = kind == "office.overtime"
    val isCorrection = kind == "office.attendance_correction"
    // Positional arguments, so their order must match the SubmitApprovalRequest constructor.
    // Fields that belong to other kinds are sent as null even when their text fields still
    // hold values. The exception id is sent only for corrections.
    val request = SubmitApprovalRequest(
        plantId,
        kind,
        finalTitle,
        description,
        idempotencyKey,
        if (isLeave) leaveType else null,
        if (isLeave) leaveStart.trim() else null,
        if (isLeave) leaveEnd.trim() else null,
        if (isLeave) leaveHours.trim() else null,
        when {
            // Overtime and attendance correction share the same date slot in the request;
            // leave uses its own start and end slots instead.
            isOvertime -> overtimeDate.trim()
            isCorrection -> workDate.trim()
            else -> null
        },
        if (isOvertime) overtimeHours.trim() else null,
        if (isCorrection) clockIn.trim() else null,
        if (isCorrection) clockOut.trim() else null,
        if (isCorrection) args.attendanceExceptionId else null
    )
    // The error is cleared before the call so a stale banner does not stay on screen during
    // the retry.
    scope.launch {
        submitting = true
        errorMessage = null
        when (val result = repository.submitApproval(idempotencyKey, request)) {
            is ApiResult.Success -> {
                // Submitting is reset before the callback, so the flag is already back to
                // false if onSubmitted navigates away.
                submitting = false
                onSubmitted(result.data.approval.id)
            }
            is ApiResult.Error -> {
                submitting = false
                // Only network errors get the appended note that a retry will not create a
                // duplicate, which holds because the idempotency key is reused. Other errors
                // show the repository message alone.
                errorMessage = if (result.isNetworkError) {
                    result.message + "（已保留本次输入，联网后重试不会重复提交）"
                } else {
                    result.message
                }
            }
        }
    }
}

/*
 * Bundles the whole approval-create form state with the coroutine scope, repository and completion
 * callback into one object that a button can call with no arguments. Every form field is held as a
 * MutableState reference, not a copied value. When invoked, submit therefore sees whatever the
 * form holds at that moment and can write the submitting and error states back into the screen.
 */
/**
 * Implements the function type () -> Unit, so an instance can be passed wherever a plain
 * no-argument click handler is expected.
 */
private class ApprovalCreateSubmitAction(
    private val prefill: ApprovalPrefillArgs,
    private val scope: CoroutineScope,
    private val selectedPlantId: MutableState<Long?>,
    private val selectedKind: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val title: MutableState<String>,
    private val startDate: MutableState<String>,
    private val overtimeDate: MutableState<String>,
    private val correctionWorkDate: MutableState<String>,
    private val description: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
    private val leaveType: MutableState<String>,
    private val endDate: MutableState<String>,
    private val leaveHours: MutableState<String>,
    private val overtimeHours: MutableState<String>,
    private val clockIn: MutableState<String>,
    private val clockOut: MutableState<String>,
    private val repository: MesRepository,
    private val onSubmitted: (Long) -> Unit,
    private val submitting: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The twenty values must go to submit in exactly this order, because many neighbours share the
     * type MutableState<String> and a swapped pair would still compile.
     */
    override fun invoke() {
        submit(
            prefill, scope, selectedPlantId,
            selectedKind, errorMessage, title, startDate,
            overtimeDate, correctionWorkDate, description, idempotencyKey,
            leaveType, endDate, leaveHours, overtimeHours,
            clockIn, clockOut, repository, onSubmitted, submitting,
        )
    }
}

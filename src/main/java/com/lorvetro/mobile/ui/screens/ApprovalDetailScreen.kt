/*
 * Drives an approval detail screen by reading and writing Compose MutableState holders that the
 * caller owns, so these functions keep no state of their own. loadDetail fetches one approval and
 * raises the loading flag around the request. submitDecision checks the action and keeps one
 * idempotency key across retries of the same action. It then sends the decision along with the
 * step and status the user last saw. Results go back into the approval, banner and error holders,
 * and the submitting flag is cleared on every outcome.
 */
package com.lorvetro.mobile.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.model.TransferCandidateDto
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
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These one-line helpers only read or write state.value and add no logic of their own.
 */
private fun getApproval(state: MutableState<ApprovalDto?>): ApprovalDto? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDecisionNote(state: MutableState<String>): String = state.value

private fun getDecisionIdempotencyKey(state: MutableState<String>): String = state.value

private fun getLastAttemptedAction(state: MutableState<String?>): String? = state.value

private fun getErrorMessage(state: MutableState<String?>): String? = state.value

private fun getConflictBanner(state: MutableState<String?>): String? = state.value

private fun getSuccessBanner(state: MutableState<String?>): String? = state.value

private fun isShowTransferDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowTransferDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTransferNote(state: MutableState<String?>): String? = state.value

private fun isLoadingTransferCandidates(state: MutableState<Boolean>): Boolean = state.value

private fun setLoadingTransferCandidates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTransferCandidates(state: MutableState<List<TransferCandidateDto>>): List<TransferCandidateDto> =
    state.value

private fun isTransferring(state: MutableState<Boolean>): Boolean = state.value

private fun setTransferring(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTransferCandidateId(state: MutableState<Long?>): Long? = state.value

private fun getTransferError(state: MutableState<String?>): String? = state.value

private fun setApproval(state: MutableState<ApprovalDto?>, value: ApprovalDto?) {
    state.value = value
}

private fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setConflictBanner(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSuccessBanner(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setDecisionNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDecisionIdempotencyKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLastAttemptedAction(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun loadDetail(
    scope: CoroutineScope,
    repository: MesRepository,
    approvalId: Long,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    approval: MutableState<ApprovalDto?>
) {
    // The load runs in the caller's scope and clears loading in both branches; a failed fetch
    // leaves any previously shown approval in place next to the error.
    scope.launch {
        setLoading(loading, true)
        setErrorMessage(errorMessage, null)
        when (val result = repository.getApproval(approvalId)) {
            is ApiResult.Success -> {
                setApproval(approval, result.data)
                setLoading(loading, false)
            }
            is ApiResult.Error -> {
                setErrorMessage(errorMessage, result.message)
                setLoading(loading, false)
            }
        }
    }
}

private fun submitDecision(
    scope: CoroutineScope,
    approval: MutableState<ApprovalDto?>,
    decisionNote: MutableState<String>,
    errorMessage: MutableState<String?>,
    lastAttemptedAction: MutableState<String?>,
    decisionIdempotencyKey: MutableState<String>,
    repository: MesRepository,
    submitting: MutableState<Boolean>,
    conflictBanner: MutableState<String?>,
    successBanner: MutableState<String?>,
    action: String
) {
    // If no approval has loaded yet, nothing is sent and no state changes.
    val dto = getApproval(approval) ?: return
    // 前置校验：驳回必须填写原因
    if (action == "reject" && getDecisionNote(decisionNote).isBlank()) {
        setErrorMessage(errorMessage, "驳回申请必须填写原因。")
        return
    }

    // 同一重试上下文复用同一 idempotencyKey。
    // 只有当动作切换（如 approve → reject）时才重新生成 key。
    if (getLastAttemptedAction(lastAttemptedAction) != null &&
        getLastAttemptedAction(lastAttemptedAction) != action
    ) {
        // Example: approve fails and the user taps approve again, so the key stays the same; the
        // user then taps reject, and because the last action was approve, a new key is made. When
        // the last action is null (first attempt, or after a success or conflict), the current key
        // is used unchanged.
        setDecisionIdempotencyKey(decisionIdempotencyKey, UUID.randomUUID().toString())
    }
    // This is recorded before launching, so a failed request keeps the action for the comparison
    // above on the next tap.
    setLastAttemptedAction(lastAttemptedAction, action)

    scope.launch {
        // The old error and both banners are cleared, so only this request's outcome is shown.
        setSubmitting(submitting, true)
        setErrorMessage(errorMessage, null)
        setConflictBanner(conflictBanner, null)
        setSuccessBanner(successBanner, null)

        // The same key goes both as a parameter and in the body. The note is trimmed, and a blank
        // note is sent as null. expectedStep and expectedStatus carry the values on screen, so the
        // server can report a conflict if the approval has moved on.
        val result = repository.decideApproval(
            approvalId = dto.id,
            idempotencyKey = getDecisionIdempotencyKey(decisionIdempotencyKey),
            request = DecideApprovalRequest(
                action = action,
                note = getDecisionNote(decisionNote).trim().takeIf { it.isNotBlank() },
                expectedStep = dto.currentStep,
                expectedStatus = dto.status,
                idempotencyKey = getDecisionIdempotencyKey(decisionIdempotencyKey)
            )
        )

        when (result) {
            is ApiResult.Success -> {
                // 使用返回的 approval 字段渲染最终状态
                setApproval(approval, result.data.approval)
                // The note is cleared only on success; on error, the typed text stays for a retry.
                setDecisionNote(decisionNote, "")

                // 成功动作完成后重新生成下一次动作的幂等键
                setDecisionIdempotencyKey(decisionIdempotencyKey, UUID.randomUUID().toString())
                setLastAttemptedAction(lastAttemptedAction, null)

                // A default confirmation text is used when the server returns no message.
                setSuccessBanner(successBanner, result.message ?: "审批结果已确认。")
                setSubmitting(submitting, false)
            }
            is ApiResult.Error -> {
                // A conflict without a refreshed approval is handled as a plain error. The key and
                // last action stay as they were, so a retry reuses the same key.
                if (result.isConflict && result.refreshedApproval != null) {
                    // 不能弹错误，必须刷新真实状态
                    setApproval(approval, result.refreshedApproval)
                    setConflictBanner(conflictBanner, result.message)
                    // 展示已刷新的真实状态后，下一次用户点击必须生成新幂等键
                    setDecisionIdempotencyKey(decisionIdempotencyKey, UUID.randomUUID().toString())
                    setLastAttemptedAction(lastAttemptedAction, null)
                } else {
                    setErrorMessage(errorMessage, result.message)
                }
                setSubmitting(submitting, false)
            }
        }
    }
}

/*
 * Implements the actions of an approval detail screen: withdrawing the approval, loading
 * candidates for a transfer, submitting the transfer, and drawing the top bar with a refresh
 * action. Every piece of screen state is passed in as a MutableState holder, which these functions
 * read and overwrite. Each submit action sets submitting, clears all banners, calls MesRepository
 * inside a coroutine on the given scope, and then writes the outcome back. On success the returned
 * approval replaces the local one. On a conflict that comes with a refreshed copy, that copy
 * replaces it instead.
 */
// Read and write helpers for the screen's state holders.
private fun <T> MutableState<T>.setValue(value: T) {
    this.value = value
}

private fun <T> MutableState<T>.getValue(): T {
    return value
}

internal fun submitWithdraw(
    scope: CoroutineScope,
    approval: MutableState<ApprovalDto?>,
    repository: MesRepository,
    submitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    conflictBanner: MutableState<String?>,
    successBanner: MutableState<String?>,
    withdrawNote: MutableState<String>,
    showWithdrawDialog: MutableState<Boolean>,
) {
    // With no approval loaded it returns before launching, so no flag changes and no request is
    // made.
    val current = approval.getValue() ?: return
    scope.launch {
        // Submitting is set and all three banners are cleared before the request, so only this
        // call's outcome is shown afterward.
        submitting.setValue(true)
        errorMessage.setValue(null)
        conflictBanner.setValue(null)
        successBanner.setValue(null)
        // Each call sends a newly generated random UUID with the id. A blank note is sent as null,
        // e.g. "  " trims to "" and then becomes null.
        when (
            val result = repository.withdrawApproval(
                current.id,
                UUID.randomUUID().toString(),
                withdrawNote.getValue().trim().ifBlank { null },
            )
        ) {
            is ApiResult.Success -> {
                approval.setValue(result.data.approval)
                showWithdrawDialog.setValue(false)
                withdrawNote.setValue("")
                successBanner.setValue(result.message ?: "已撤回该申请。")
                submitting.setValue(false)
            }

            is ApiResult.Error -> {
                // The dialog closes on every error. A conflict that carries a refreshed approval
                // swaps in that copy and uses the conflict banner. Any other error, including a
                // conflict without a copy, goes to errorMessage.
                showWithdrawDialog.setValue(false)
                if (result.isConflict && result.refreshedApproval != null) {
                    approval.setValue(result.refreshedApproval)
                    conflictBanner.setValue(result.message)
                } else {
                    errorMessage.setValue(result.message)
                }
                submitting.setValue(false)
            }
        }
    }
}

internal fun openTransferDialog(
    scope: CoroutineScope,
    approval: MutableState<ApprovalDto?>,
    showTransferDialog: MutableState<Boolean>,
    loadingCandidates: MutableState<Boolean>,
    transferTargetId: MutableState<Long?>,
    transferReason: MutableState<String>,
    repository: MesRepository,
    transferCandidates: MutableState<List<TransferCandidateDto>>,
    errorMessage: MutableState<String?>,
) {
    val current = approval.getValue() ?: return
    // The dialog opens at once in the loading state. The earlier target and reason are cleared so
    // a selection from a previous opening can't carry over.
    showTransferDialog.setValue(true)
    loadingCandidates.setValue(true)
    transferTargetId.setValue(null)
    transferReason.setValue("")
    scope.launch {
        when (val result = repository.approvalTransferCandidates(current.id)) {
            is ApiResult.Success -> {
                transferCandidates.setValue(result.data)
                loadingCandidates.setValue(false)
            }

            is ApiResult.Error -> {
                loadingCandidates.setValue(false)
                // On failure there is nothing to pick from, so the dialog closes and the message
                // shows through errorMessage.
                showTransferDialog.setValue(false)
                errorMessage.setValue(result.message)
            }
        }
    }
}

internal fun submitTransfer(
    scope: CoroutineScope,
    approval: MutableState<ApprovalDto?>,
    transferTargetId: MutableState<Long?>,
    transferReason: MutableState<String>,
    errorMessage: MutableState<String?>,
    repository: MesRepository,
    submitting: MutableState<Boolean>,
    conflictBanner: MutableState<String?>,
    successBanner: MutableState<String?>,
    showTransferDialog: MutableState<Boolean>,
) {
    val current = approval.getValue() ?: return
    // With no target selected it returns silently. A blank reason sets an error without launching,
    // so submitting and the banners stay untouched.
    val targetUserId = transferTargetId.getValue() ?: return
    if (transferReason.getValue().isBlank()) {
        errorMessage.setValue("请填写转交原因。")
        return
    }
    scope.launch {
        submitting.setValue(true)
        errorMessage.setValue(null)
        conflictBanner.setValue(null)
        successBanner.setValue(null)
        // The trimmed reason and currentStep, both taken from the snapshot read before launch, are
        // sent along with the target user id.
        when (
            val result = repository.transferApproval(
                current.id,
                targetUserId,
                transferReason.getValue().trim(),
                current.currentStep,
            )
        ) {
            is ApiResult.Success -> {
                approval.setValue(result.data.approval)
                showTransferDialog.setValue(false)
                successBanner.setValue(result.message ?: "已转交至指定审批人。")
                submitting.setValue(false)
            }

            is ApiResult.Error -> {
                showTransferDialog.setValue(false)
                // Conflict handling matches withdrawal: a refreshed copy replaces the approval and
                // fills the conflict banner, and otherwise the message fills errorMessage.
                if (result.isConflict && result.refreshedApproval != null) {
                    approval.setValue(result.refreshedApproval)
                    conflictBanner.setValue(result.message)
                } else {
                    errorMessage.setValue(result.message)
                }
                submitting.setValue(false)
            }
        }
    }
}

@Composable
private fun ApprovalDetailTopBar(
    onBack: () -> Unit,
    scope: CoroutineScope,
    repository: MesRepository,
    approvalId: Long,
    approval: MutableState<ApprovalDto?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val current = approval.getValue()
    // The refresh lambda is remembered and rebuilt only when scope, loadingState, repository,
    // approvalId or approval changes.
    val onRefresh = remember(scope, loadingState, repository, approvalId, approval) {
        { loadDetail(scope, repository, approvalId, loadingState, errorState, approval) }
    }
    // While no approval is loaded, the title falls back to a fixed label and the document number
    // is passed as null.
    MesTopBar(
        current?.kindLabel ?: "审批详情",
        current?.docNo,
        onBack,
        onRefresh,
    )
}

/*
 * Renders the body of the approval detail screen from state that the caller owns and passes in as
 * MutableState values, so any write here triggers recomposition. The branches are checked in
 * order: loading, then missing detail, then the list.
 */
// Content area of the approval detail screen: a loading view while data is pending,
// an error banner with a retry action when no detail exists, or a lazy list of
// approval details otherwise.
@Composable
private fun ApprovalDetailContent(
    loading: MutableState<Boolean>,
    approvalState: MutableState<ApprovalDto?>,
    scope: CoroutineScope,
    repository: MesRepository,
    approvalId: Long,
    errorState: MutableState<String?>,
    conflictBanner: MutableState<String?>,
    successBanner: MutableState<String?>,
    padding: PaddingValues
) {
    // The loading view appears only while nothing has loaded yet. With loading true and an
    // approval already present, the existing list stays visible.
    if (loading.value && approvalState.value == null) {
        LoadingView("正在加载审批详情...")
        return
    }

    // A local copy is needed because a MutableState value cannot be smart-cast to non-null.
    val approval = approvalState.value
    // This is reached only when loading is false, since a pending load with no data returned
    // above.
    if (approval == null) {
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            FeedbackBanner(
                message = errorState.value ?: "无法查看审批详情。",
                isError = true,
                actionLabel = "重试",
                onAction = {
                    scope.launch {
                        // Setting loading with the approval still null makes the next composition
                        // swap the banner for the loading view.
                        loading.value = true
                        errorState.value = null
                        try {
                            // A successful result is non-null, so the next composition shows the
                            // list.
                            when (val result = repository.getApproval(approvalId)) {
                                is ApiResult.Success -> approvalState.value = result.data
                                is ApiResult.Error -> errorState.value = result.message
                            }
                        } catch (error: Exception) {
                            errorState.value = error.localizedMessage ?: "无法加载审批详情。"
                        } finally {
                            // Loading is reset on both success and failure, so the screen never
                            // stays stuck on the loading view.
                            loading.value = false
                        }
                    }
                }
            )
        }
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        buildApprovalItems(
            dto = approval,
            infoMessage = conflictBanner,
            noticeMessage = successBanner,
            errorMessage = errorState,
            lazyListScope = this
        )
    }
}

/*
 * Turns one ApprovalDto into a fixed sequence of rows appended to the LazyListScope it is given,
 * so a LazyColumn builder can hand it its scope. Rows come in a fixed order: up to three feedback
 * banners, the summary card, an optional attachments card, an optional step list, the decision
 * history card and a closing spacer. The three message states (conflict, success, error) are only
 * read here, never written. Most fields choose between showing a row,
 * a fallback dash or nothing, so a sparse record yields a shorter card rather than empty labels.
 */
// Builds the lazy list items of the approval detail screen: the feedback banners,
// the summary card, attachments, the approval steps and the decision history.
private fun buildApprovalItems(
    dto: ApprovalDto,
    infoMessage: MutableState<String?>,
    noticeMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    lazyListScope: LazyListScope,
) {
    // Each banner is its own list item and is added only when its text is non-null and non-blank,
    // so an empty message adds no row; when all three are present they stack as info, notice, then
    // error.
    val info = infoMessage.value
    if (info != null && info.isNotBlank()) {
        lazyListScope.item {
            FeedbackBanner(message = info, isError = false)
        }
    }
    val notice = noticeMessage.value
    if (notice != null && notice.isNotBlank()) {
        lazyListScope.item {
            // The notice banner sets isSuccess instead of isError, which gives it a third look
            // distinct from the info and error banners.
            FeedbackBanner(message = notice, isSuccess = true)
        }
    }
    val error = errorMessage.value
    if (error != null && error.isNotBlank()) {
        lazyListScope.item {
            FeedbackBanner(message = error, isError = true)
        }
    }

    // 概览卡
    lazyListScope.item {
        // Only the status code picks the colour, while the text comes from statusLabel, so an
        // unknown status still shows its label, in the secondary text colour.
        val pillColor = when (dto.status) {
            "approved" -> MesColors.success
            "rejected" -> MesColors.danger
            "pending" -> MesColors.warning
            else -> MesColors.textSecondary
        }
        SectionCard(
            title = dto.title,
            badge = dto.statusLabel,
            badgeColor = pillColor,
        ) {
            KeyValueRow("审批单号", dto.docNo, mono = true)
            KeyValueRow("申请类型", dto.kindLabel)
            // The amount arrives as a string, and anything unparsable becomes 0.0, so the row
            // appears only for a positive number; "1200.50" shows as "¥1200.50" from the raw
            // string, while "0", "" or "abc" hide the row.
            val amount = dto.amount.toDoubleOrNull() ?: 0.0
            if (amount > 0) KeyValueRow("申请金额", "¥${dto.amount}", mono = true)
            KeyValueRow(
                "申请人",
                buildString {
                    // A missing requester shows a dash, and the employee number is appended in
                    // full-width brackets only when non-blank, e.g. name plus "E01" gives
                    // "name（E01）".
                    append(dto.requester?.name ?: "—")
                    val no = dto.requester?.employeeNo
                    if (!no.isNullOrBlank()) append("（$no）")
                },
            )
            KeyValueRow("所属工厂", dto.plant?.name ?: "—")
            KeyValueRow("当前节点", "${dto.currentStepLabel}（流程 V${dto.templateVersion}）")
            dto.source?.let { src ->
                KeyValueRow(
                    "关联来源",
                    "${src.typeLabel} ${src.no ?: ""}".trim(),
                )
            }
            dto.payloadSummary?.takeIf { it.isNotBlank() }?.let {
                KeyValueRow("业务摘要", it)
            }
            // Detail fields take precedence, and the typed payload rows are drawn only when the
            // list is empty; if both are absent the card ends after the summary rows.
            if (dto.detailFields.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(color = MesColors.border)
                Spacer(Modifier.height(6.dp))
                dto.detailFields.forEach { field ->
                    KeyValueRow(
                        field.label,
                        field.value,
                        mono = field.label.contains("金额") || field.label.contains("时长"),
                    )
                }
            } else dto.payload?.let { p ->
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(color = MesColors.border)
                Spacer(Modifier.height(6.dp))
                p.leaveTypeLabel?.let { KeyValueRow("请假类型", it) }
                // The date range is shown only when both ends are non-blank; a half-filled range
                // is omitted rather than drawn with an empty side.
                if (!p.startDate.isNullOrBlank() && !p.endDate.isNullOrBlank()) {
                    KeyValueRow("起止日期", "${p.startDate} ~ ${p.endDate}")
                }
                p.leaveHours?.let { KeyValueRow("请假时数", "${it} 小时", mono = true) }
                p.workDate?.let { KeyValueRow("归属工作日", it, mono = true) }
                p.clockIn?.let { KeyValueRow("上班时间", it) }
                p.clockOut?.let { KeyValueRow("下班时间", it) }
                p.overtimeHours?.let { KeyValueRow("加班时数", "${it} 小时", mono = true) }
            }
            // The description sits after whichever branch ran above and has its own divider, so it
            // is drawn the same way in both cases.
            dto.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(color = MesColors.border)
                Spacer(Modifier.height(6.dp))
                KeyValueRow("事由说明", it)
            }
        }
    }

    // 附件
    if (dto.attachments.isNotEmpty()) {
        lazyListScope.item {
            // The header counts attachments by list size, e.g. three files show "3 个".
            SectionCard(title = "附件资料", badge = "${dto.attachments.size} 个") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    dto.attachments.forEachIndexed { index, a ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = a.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    text = "${a.mimeType} · ${(a.sizeBytes / 1024).coerceAtLeast(1)} KB",
                                    fontSize = 12.sp,
                                    color = MesColors.textSecondary,
                                )
                            }
                            // This pill is the same constant label for every attachment and is not
                            // taken from any attachment field.
                            StatusPill("已授权", MesColors.primary, MesColors.primary.copy(alpha = 0.1f))
                        }
                        // A divider goes between rows but not after the last one, so the card ends
                        // without a trailing rule.
                        if (index != dto.attachments.lastIndex) {
                            HorizontalDivider(color = MesColors.border)
                        }
                    }
                }
            }
        }
    }

    // 审批流程
    if (dto.steps.isNotEmpty()) {
        lazyListScope.item {
            SectionCard(title = "审批流程节点") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    dto.steps.forEachIndexed { index, s ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Step modes other than "any" and "all" add no suffix, so the step
                                // name is shown alone.
                                val mode = when (s.mode) {
                                    "any" -> "（或签）"
                                    "all" -> "（会签）"
                                    else -> ""
                                }
                                Text(
                                    text = "${index + 1}. ${s.label}$mode",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                if (s.approverNames.isNotEmpty()) {
                                    Text(
                                        text = "审批人：" + s.approverNames.joinToString("、"),
                                        fontSize = 12.sp,
                                        color = MesColors.textSecondary,
                                    )
                                }
                            }
                            // Unknown or missing step states fall into the neutral waiting style,
                            // so a new backend state renders without crashing.
                            val (label, color, bg) = when (s.state) {
                                "completed" -> Triple("已通过", MesColors.success, MesColors.successBg)
                                "current" -> Triple("当前节点", MesColors.warning, MesColors.warningBg)
                                "rejected" -> Triple("已驳回", MesColors.danger, MesColors.dangerBg)
                                else -> Triple("待流转", MesColors.textMuted, MesColors.surfaceMuted)
                            }
                            StatusPill(label, color, bg)
                        }
                        if (index != dto.steps.lastIndex) {
                            HorizontalDivider(color = MesColors.border)
                        }
                    }
                }
            }
        }
    }

    // 决策历史
    lazyListScope.item {
        // Unlike attachments and steps, the history card is always added, showing "0 条" and a
        // placeholder text when there are no decisions.
        SectionCard(title = "审批历史意见", badge = "${dto.decisions.size} 条") {
            if (dto.decisions.isEmpty()) {
                Text("暂无审批记录。", style = MaterialTheme.typography.bodyMedium)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    dto.decisions.forEachIndexed { index, d ->
                        Column {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = "${d.actorName} · ${d.label}",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Actions other than approve and reject are mapped to the pending
                                // style, while the pill text still comes from actionLabel.
                                ApprovalStatusPill(
                                    when (d.action) {
                                        "approve" -> "approved"
                                        "reject" -> "rejected"
                                        else -> "pending"
                                    },
                                    d.actionLabel,
                                )
                            }
                            if (!d.note.isNullOrBlank()) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    text = "意见：${d.note}",
                                    fontSize = 13.sp,
                                    color = MesColors.textPrimary,
                                )
                            }
                            Text(
                                text = d.decidedAt.take(19).replace("T", " "),
                                fontSize = 11.sp,
                                color = MesColors.textMuted,
                            )
                        }
                        // As with the other cards, dividers separate decisions without one after
                        // the last entry.
                        if (index != dto.decisions.lastIndex) {
                            HorizontalDivider(color = MesColors.border)
                        }
                    }
                }
            }
        }
    }

    // A final spacer item adds bottom padding after the last card, so it does not sit flush
    // against the list's end.
    lazyListScope.item {
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/*
 * Builds the pieces of a dialog for revoking an approval instance. Callers hoist every value as
 * MutableState, so the typed note, submitting flag and dialog visibility are shared by the three
 * composables. Confirming runs ApprovalDetailSubmitWithdrawAction, which sends the note and, on
 * success, closes the dialog and shows the withdrawn approval.
 */
// Content of the revoke dialog: the revoke note field, the confirm button and the cancel button.
@Composable
private fun RevokeNoteField(revokeReason: MutableState<String>) {
    // The note is optional; a blank note is sent as null.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("撤回后该单据将中止审批流程，可填写撤回说明（选填）。", fontSize = 13.sp)
        OutlinedTextField(
            value = revokeReason.value,
            onValueChange = { revokeReason.value = it },
            label = { Text("撤回说明") },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun RevokeConfirmButton(
    onClick: ApprovalDetailSubmitWithdrawAction,
    submitting: MutableState<Boolean>
) {
    // Confirming runs submitWithdraw through the action, which sends the note and replaces the
    // shown approval with the withdrawn one.
    TextButton(onClick = onClick, enabled = !submitting.value) {
        Text("确认撤回")
    }
}

@Composable
private fun RevokeCancelButton(
    showRevokeDialog: MutableState<Boolean>,
    submitting: MutableState<Boolean>
) {
    TextButton(onClick = { showRevokeDialog.value = false }, enabled = !submitting.value) {
        Text("取消")
    }
}

/*
 * Renders a scrollable picker where the user chooses one transfer candidate and types a remark,
 * writing both straight into MutableState holders owned by the caller. The loading flag wins over
 * the list, and an empty list shows a message instead of the picker. Selection is keyed by
 * candidate id, so no row is selected while selectedId is null.
 */
// Scrollable body that lists transfer candidates with radio selection and a remark field.
@Composable
private fun TransferCandidateContent(
    isLoading: MutableState<Boolean>,
    candidates: MutableState<List<TransferCandidateDto>>,
    selectedId: MutableState<Long?>,
    remark: MutableState<String>,
    remarkLabel: @Composable () -> Unit,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so long lists stay
    // reachable.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Checked first, so candidates already in the list stay hidden until isLoading becomes
        // false.
        if (isLoading.value) {
            Text("正在加载可转交人员...", fontSize = 13.sp)
        } else if (candidates.value.isEmpty()) {
            Text(
                "同工厂暂无其他具备审批权限的可转交人员。",
                fontSize = 13.sp,
                color = MesColors.textSecondary
            )
        } else {
            Text("选择接手审批人：", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            for (candidate in candidates.value) {
                // The whole row and the radio both set the same id, so tapping the name selects
                // just like the button; candidates sharing an id would all appear selected.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedId.value = candidate.id }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedId.value == candidate.id,
                        onClick = { selectedId.value = candidate.id }
                    )
                    Column {
                        Text(candidate.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // Secondary line: employee number and department, whichever are present
                        val subtitle = listOfNotNull(candidate.employeeNo, candidate.departmentName)
                            .joinToString(" · ")
                        // With employeeNo "E12" and departmentName null the subtitle is "E12";
                        // with both null it is empty and no second line is drawn.
                        if (subtitle.isNotBlank()) {
                            Text(subtitle, fontSize = 12.sp, color = MesColors.textSecondary)
                        }
                    }
                }
            }
            // Shown only when candidates exist; every keystroke replaces remark.value for the
            // caller to read.
            OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = remarkLabel
            )
        }
    }
}

/*
 * Holds the data shapes the approval detail screen uses for a recycle record and for a corrected
 * target, plus a Compose bottom bar that turns an ApprovalDto's permission flags into actions. The
 * bar reads and writes MutableState objects owned by its caller. Editing the comment clears
 * commentError, and submitting disables every button while pendingAction decides which decision
 * button shows busy. Decisions leave through onDecision as "reject" or "approve" and transfers
 * through onTransfer. Withdraw only sets showWithdrawDialog, so the caller must confirm and
 * perform it.
 */
data class ApprovalRecycleInfo(
    val materialSku: String,
    val materialName: String,
    val recycleCode: String?,
    val recycleStatus: String?,
    val rollCount: Int?,
    val totalWeight: Double?,
    val workshop: String?,
    val useEnvironment: String?,
)

/**
 * Every variant overrides targetSku, so callers can read it without matching on the type, and a
 * when over NewRecycle, ExistingRecycle and Product is exhaustive because the interface is sealed.
 */
sealed interface ApprovalCorrectedTargetInfo {
    val targetSku: String

    data class NewRecycle(
        override val targetSku: String,
        val materialName: String?,
        val recycleCode: String?,
        val useEnvironment: String?,
        val originalBatch: String?,
        val originalWorkshop: String?,
        val originalUseEnvironment: String?,
    ) : ApprovalCorrectedTargetInfo

    data class ExistingRecycle(
        override val targetSku: String,
        val materialName: String?,
        val recycleCode: String?,
        val recycleStatus: String?,
        val currentRollCount: Int?,
        val currentTotalWeight: Double?,
        val newRollCount: Double?,
        val newTotalWeight: Double?,
        val originalInterceptCode: String?,
        val originalBatch: String?,
        val originalWorkshop: String?,
        val originalUseEnvironment: String?,
        val recycleWorkshop: String?,
    ) : ApprovalCorrectedTargetInfo

    data class Product(
        override val targetSku: String,
        val materialName: String?,
        val category: String?,
    ) : ApprovalCorrectedTargetInfo
}

// Bottom bar of the approval detail: comment plus reject/transfer/approve when the user can decide,
// otherwise a withdraw button when the user can withdraw.
@Composable
private fun ApprovalActionBar(
    approval: ApprovalDto?,
    comment: MutableState<String>,
    commentError: MutableState<String?>,
    pendingAction: MutableState<String?>,
    submitting: MutableState<Boolean>,
    showWithdrawDialog: MutableState<Boolean>,
    onDecision: (String) -> Unit,
    onTransfer: () -> Unit,
) {
    // Nothing is drawn when approval is null or both flags are false; when both flags are true,
    // the check below shows the decision controls and never the withdraw button.
    if (approval != null && (approval.canDecide || approval.canWithdraw)) {
        // imePadding lifts the bar above the soft keyboard, so the comment field stays visible
        // while it is being typed into.
        Surface(
            modifier = Modifier.fillMaxWidth().imePadding(),
            color = MesColors.surface,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, MesColors.border),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (approval.canDecide) {
                    // Clearing commentError on every keystroke removes a shown validation message
                    // as soon as the user edits the comment.
                    OutlinedTextField(
                        value = comment.value,
                        onValueChange = {
                            comment.value = it
                            commentError.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("\u5ba1\u6279\u610f\u89c1") },
                        maxLines = 3,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The last two arguments are !submitting and whether the pending action is
                        // "reject"; for example, with submitting true and pendingAction "approve",
                        // this button is disabled but not marked busy.
                        BigActionButton(
                            "\u9a73\u56de",
                            { onDecision("reject") },
                            Modifier.weight(1f),
                            MesColors.danger,
                            !submitting.value,
                            submitting.value && pendingAction.value == "reject",
                        )
                        // The transfer button has no weight, so it keeps its own width and the two
                        // weighted decision buttons split the remaining space equally, whether or
                        // not it is shown.
                        if (approval.canTransfer) {
                            OutlinedButton(
                                onClick = onTransfer,
                                modifier = Modifier.height(52.dp),
                                enabled = !submitting.value,
                            ) {
                                Text("\u8f6c\u529e")
                            }
                        }
                        BigActionButton(
                            "\u540c\u610f",
                            { onDecision("approve") },
                            Modifier.weight(1f),
                            MesColors.success,
                            !submitting.value,
                            submitting.value && pendingAction.value == "approve",
                        )
                    }
                } else if (approval.canWithdraw) {
                    // Unlike the decision buttons, this calls no callback; it only opens the
                    // confirmation dialog through shared state, and it is disabled while a
                    // submission runs.
                    OutlinedButton(
                        onClick = { showWithdrawDialog.value = true },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !submitting.value,
                    ) {
                        Text("\u64a4\u56de")
                    }
                }
            }
        }
    }
}

/*
 * Shows one approval request and lets the user act on it as its flags allow: approve or reject
 * with a comment, transfer the current step, or withdraw an own request. All screen state lives
 * in remembered holders inside ApprovalDetailScreen and is handed to the functions of this file:
 * loading goes through loadDetail (load, reload and pull-to-refresh), decisions through
 * submitDecision, and the transfer and withdraw dialogs through their actions. The loading flag
 * drives the pull-to-refresh indicator, and submitting disables the buttons while an action runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApprovalDetailScreen(repository: MesRepository, approvalId: Long, onBack: () -> Unit) {
    // Scope for the refresh gesture and for the actions; its coroutines are cancelled when the
    // composable leaves the composition.
    val scope = rememberCoroutineScope()
    val approval = remember { mutableStateOf<ApprovalDto?>(null) }
    // True until the first load ends, so the not-found banner never shows before it starts.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val conflictBanner = remember { mutableStateOf<String?>(null) }
    val successBanner = remember { mutableStateOf<String?>(null) }
    val decisionNote = remember { mutableStateOf("") }
    val decisionIdempotencyKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val lastAttemptedAction = remember { mutableStateOf<String?>(null) }
    val showTransferDialog = remember { mutableStateOf(false) }
    val loadingCandidates = remember { mutableStateOf(false) }
    val candidates = remember { mutableStateOf<List<TransferCandidateDto>>(emptyList()) }
    val selectedCandidateId = remember { mutableStateOf<Long?>(null) }
    val transferReason = remember { mutableStateOf("") }
    val showWithdrawDialog = remember { mutableStateOf(false) }
    val withdrawNote = remember { mutableStateOf("") }

    BackHandler(onBack = onBack)
    // Keyed on approvalId, so a new id triggers a fresh load. Recomposition alone does not.
    LaunchedEffect(approvalId) { ApprovalDetailLoadAction(scope, repository, approvalId, loading, error, approval)() }

    Scaffold(
        topBar = { ApprovalDetailTopBar(onBack, scope, repository, approvalId, approval, loading, error) },
        // The reject check in submitDecision writes error, which the bar's comment field clears
        // on edit.
        bottomBar = {
            ApprovalActionBar(
                approval.value, decisionNote, error, lastAttemptedAction, submitting, showWithdrawDialog,
                onDecision = { action ->
                    submitDecision(
                        scope, approval, decisionNote, error, lastAttemptedAction, decisionIdempotencyKey,
                        repository, submitting, conflictBanner, successBanner, action,
                    )
                },
                onTransfer = ApprovalDetailOpenTransferDialogAction(
                    scope, approval, showTransferDialog, loadingCandidates, selectedCandidateId,
                    transferReason, repository, candidates, error,
                ),
            )
        },
        containerColor = MesColors.background,
    ) { padding ->
        PullToRefreshBox(loading.value && approval.value != null, ApprovalDetailReloadAction(scope, repository, approvalId, loading, error, approval), Modifier.padding(padding).fillMaxSize()) {
            ApprovalDetailContent(loading, approval, scope, repository, approvalId, error, conflictBanner, successBanner, PaddingValues())
        }
    }

    // Confirm needs a chosen candidate; submitTransfer itself asks for the reason.
    if (showTransferDialog.value) AlertDialog({ showTransferDialog.value = false }, title = ApprovalDetailScreenSingletons.transferDialogTitle, text = {
        TransferCandidateContent(loadingCandidates, candidates, selectedCandidateId, transferReason, ApprovalDetailScreenSingletons.transferReasonLabel)
    }, confirmButton = {
        TextButton(
            ApprovalDetailSubmitTransferAction(
                scope, approval, selectedCandidateId, transferReason, error, repository,
                submitting, conflictBanner, successBanner, showTransferDialog,
            ),
            enabled = !submitting.value && selectedCandidateId.value != null,
            content = ApprovalDetailScreenSingletons.confirmTransferText,
        )
    }, dismissButton = { TextButton({ showTransferDialog.value = false }, enabled = !submitting.value, content = ApprovalDetailScreenSingletons.cancelTransferText) })
    if (showWithdrawDialog.value) AlertDialog({ showWithdrawDialog.value = false }, title = ApprovalDetailScreenSingletons.withdrawDialogTitle, text = {
        RevokeNoteField(withdrawNote)
    }, confirmButton = {
        RevokeConfirmButton(
            ApprovalDetailSubmitWithdrawAction(
                scope, approval, repository, submitting, error, conflictBanner, successBanner,
                withdrawNote, showWithdrawDialog,
            ),
            submitting,
        )
    }, dismissButton = { RevokeCancelButton(showWithdrawDialog, submitting) })
}

/*
 * Drives an approval detail screen by reading and writing Compose MutableState holders that the
 * caller owns, so these functions keep no state of their own. loadDetail fetches one approval and
 * raises the loading flag around the request. submitDecision checks the action and keeps one
 * idempotency key across retries of the same action. It then sends the decision along with the
 * step and status the user last saw. Results go back into the approval, banner and error holders,
 * and the submitting flag is cleared on every outcome.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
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
                decisionNote = getDecisionNote(decisionNote).trim().takeIf { it.isNotBlank() },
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

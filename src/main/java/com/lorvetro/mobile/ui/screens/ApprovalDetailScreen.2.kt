/*
 * Implements the actions of an approval detail screen: withdrawing the approval, loading
 * candidates for a transfer, submitting the transfer, and drawing the top bar with a refresh
 * action. Every piece of screen state is passed in as a MutableState holder, which these functions
 * read and overwrite. Each submit action sets submitting, clears all banners, calls MesRepository
 * inside a coroutine on the given scope, and then writes the outcome back. On success the returned
 * approval replaces the local one. On a conflict that comes with a refreshed copy, that copy
 * replaces it instead.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.MesTopBar
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        { refreshApproval(scope, repository, approvalId, loadingState, errorState, approval) }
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

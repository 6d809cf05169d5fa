/*
 * Wraps the transfer-dialog state of the approval detail screen in a no-argument callable, so a
 * confirm button can trigger submitTransfer. The approval, chosen target, reason, dialog flag and
 * banner states are passed as shared references.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ApprovalDetailSubmitTransferAction(
    private val scope: CoroutineScope,
    private val approval: MutableState<ApprovalDto?>,
    private val selectedTargetId: MutableState<Long?>,
    private val transferReason: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val repository: MesRepository,
    private val submitting: MutableState<Boolean>,
    private val conflictBanner: MutableState<String?>,
    private val successBanner: MutableState<String?>,
    private val showTransferDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * errorMessage, conflictBanner and successBanner are all MutableState<String?>, so a swapped
     * position here would still compile.
     */
    override fun invoke() {
        submitTransfer(
            scope, approval,
            selectedTargetId, transferReason, errorMessage, repository,
            submitting, conflictBanner, successBanner, showTransferDialog,
        )
    }
}

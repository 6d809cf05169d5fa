/*
 * Packages the state needed to open the approval transfer dialog into a no-argument callable.
 * Invoking it hands the dialog flag, candidate list, candidate-loading flag, chosen target and
 * reason to openTransferDialog as MutableState holders, so anything that function writes shows up
 * directly in the screen.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ApprovalDetailOpenTransferDialogAction(
    private val scope: CoroutineScope,
    private val approval: MutableState<ApprovalDto?>,
    private val showTransferDialog: MutableState<Boolean>,
    private val loadingCandidates: MutableState<Boolean>,
    private val selectedTargetId: MutableState<Long?>,
    private val transferReason: MutableState<String>,
    private val repository: MesRepository,
    private val transferCandidates: MutableState<List<TransferCandidateDto>>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * showTransferDialog and loadingCandidates are both MutableState<Boolean>, so their order here
     * must match openTransferDialog exactly.
     */
    override fun invoke() {
        openTransferDialog(
            scope, approval,
            showTransferDialog, loadingCandidates, selectedTargetId,
            transferReason, repository, transferCandidates, errorMessage,
        )
    }
}

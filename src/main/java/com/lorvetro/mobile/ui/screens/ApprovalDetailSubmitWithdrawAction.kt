/*
 * Wraps the withdraw dialog's note and visibility flag, together with the shared submitting, error
 * and banner states, in a no-argument callable. That callable passes them to submitWithdraw along
 * with the approval, scope and repository.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ApprovalDetailSubmitWithdrawAction(
    private val scope: CoroutineScope,
    private val approval: MutableState<ApprovalDto?>,
    private val repository: MesRepository,
    private val submitting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val conflictBanner: MutableState<String?>,
    private val successBanner: MutableState<String?>,
    private val withdrawNote: MutableState<String>,
    private val showWithdrawDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // errorMessage, conflictBanner and successBanner share one type, so their positions must
        // match submitWithdraw's parameters exactly.
        submitWithdraw(
            scope, approval, repository,
            submitting, errorMessage, conflictBanner, successBanner,
            withdrawNote, showWithdrawDialog,
        )
    }
}

/*
 * Captures the scope, repository, approval id and the loading, error and approval states, and
 * exposes the fetch of that one approval as a no-argument callable that runs loadDetail.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ApprovalDetailLoadAction(
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val approvalId: Long,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val approval: MutableState<ApprovalDto?>,
) : () -> Unit {
    override fun invoke() {
        loadDetail(scope, repository, approvalId, loading, errorMessage, approval)
    }
}

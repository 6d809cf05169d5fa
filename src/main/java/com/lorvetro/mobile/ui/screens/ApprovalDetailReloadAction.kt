/*
 * Holds the same captures as the load action and also calls loadDetail, so a reload repeats the
 * first fetch into the same loading, error and approval states.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

internal class ApprovalDetailReloadAction(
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

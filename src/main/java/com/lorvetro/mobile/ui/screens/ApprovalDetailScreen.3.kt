/*
 * Renders the body of the approval detail screen from state that the caller owns and passes in as
 * MutableState values, so any write here triggers recomposition. The branches are checked in
 * order: loading, then missing detail, then the list.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    expanded: MutableState<Boolean>,
    comment: MutableState<String>,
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
                            approvalState.value = repository.getApproval(approvalId)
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
        buildApprovalList(
            approval = approval,
            expanded = expanded,
            comment = comment,
            errorState = errorState,
            scope = this
        )
    }
}

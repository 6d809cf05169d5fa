/*
 * Holds the data shapes the approval detail screen uses for a recycle record and for a corrected
 * target, plus a Compose bottom bar that turns an ApprovalDto's permission flags into actions. The
 * bar reads and writes MutableState objects owned by its caller. Editing the comment clears
 * commentError, and submitting disables every button while pendingAction decides which decision
 * button shows busy. Decisions leave through onDecision as "reject" or "approve" and transfers
 * through onTransfer. Withdraw only sets showWithdrawDialog, so the caller must confirm and
 * perform it.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.theme.MesColors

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
    val current = approval
    // Nothing is drawn when approval is null or both flags are false; when both flags are true,
    // the check below shows the decision controls and never the withdraw button.
    if (current != null && (current.canDecide || current.canWithdraw)) {
        // imePadding lifts the bar above the soft keyboard, so the comment field stays visible
        // while it is being typed into.
        Surface(
            modifier = Modifier.fillMaxWidth().imePadding(),
            color = MesColors.Surface,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, MesColors.Border),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (current.canDecide) {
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
                            MesColors.Danger,
                            !submitting.value,
                            submitting.value && pendingAction.value == "reject",
                        )
                        // The transfer button has no weight, so it keeps its own width and the two
                        // weighted decision buttons split the remaining space equally, whether or
                        // not it is shown.
                        if (current.canTransfer) {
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
                            MesColors.Success,
                            !submitting.value,
                            submitting.value && pendingAction.value == "approve",
                        )
                    }
                } else if (current.canWithdraw) {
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

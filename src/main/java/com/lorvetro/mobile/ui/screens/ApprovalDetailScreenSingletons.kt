/*
 * Holds fixed composable content blocks for approval transfer, withdrawal and review-comment
 * controls, each created once as a value on this object so every use shares the same lambda
 * instance.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.ui.theme.MesColors

internal object ApprovalDetailScreenSingletons {
    /**
     * RowScope receiver lets these labels go straight into row-based slots such as Material3
     * button content; this one reads "transfer" in bold.
     */
    val transferText: @Composable RowScope.() -> Unit = {
        Text(text = "转交", fontWeight = FontWeight.Bold)
    }
    val confirmTransferText: @Composable RowScope.() -> Unit = {
        Text(text = "确认转交", fontWeight = FontWeight.Bold)
    }
    val cancelTransferText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
    val cancelWithdrawText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
    /**
     * Both withdrawal labels use MesColors.danger and bold text, while the transfer labels keep
     * the default color.
     */
    val withdrawText: @Composable RowScope.() -> Unit = {
        Text(text = "撤回申请", color = MesColors.danger, fontWeight = FontWeight.Bold)
    }
    val confirmWithdrawText: @Composable RowScope.() -> Unit = {
        Text(text = "确认撤回", color = MesColors.danger, fontWeight = FontWeight.Bold)
    }
    /**
     * LazyItemScope receiver fits a lazy list item slot; it adds only 16 dp of vertical space.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
    /**
     * These take no receiver, so they fit plain composable slots such as text-field labels or
     * dialog titles.
     */
    val transferReasonLabel: @Composable () -> Unit = {
        Text(text = "转交原因（必填）")
    }
    val withdrawReasonLabel: @Composable () -> Unit = {
        Text(text = "撤回原因")
    }
    val transferDialogTitle: @Composable () -> Unit = {
        Text(text = "转交当前审批节点")
    }
    val withdrawDialogTitle: @Composable () -> Unit = {
        Text(text = "撤回审批申请")
    }
    /**
     * The label says the comment is optional on approval and required on rejection.
     */
    val decisionNoteLabel: @Composable () -> Unit = {
        Text(text = "审批意见（同意选填，驳回必填）")
    }
}

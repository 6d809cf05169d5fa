/*
 * Holds ready-made composable lambdas that draw the Chinese text for the task screens: progress
 * note, comment input, acceptance submission, and the pass and reject confirmations. Screens pass
 * these shared instances as slot content instead of building a new lambda on each recomposition.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.ui.theme.MesColors

object OfficeTaskDetailScreenSingletons {
    internal val progressNoteLabel: @Composable () -> Unit = { Text("进展说明（选填）") }
    /**
     * Entries typed as RowScope.() -> Unit fit button content slots; plain () -> Unit entries fit
     * label, placeholder or title slots.
     */
    internal val saveProgressText: @Composable RowScope.() -> Unit = {
        Text("保存进度", fontWeight = FontWeight.Bold)
    }
    internal val commentPlaceholder: @Composable () -> Unit = {
        Text("输入进展评论...", fontSize = 13.sp)
    }
    internal val sendText: @Composable RowScope.() -> Unit = { Text("发送", fontWeight = FontWeight.Bold) }
    internal val submitAcceptanceLabel: @Composable () -> Unit = { Text("提交任务验收") }
    internal val completionNoteLabel: @Composable () -> Unit = { Text("完成说明（选填）") }
    internal val confirmSubmitText: @Composable RowScope.() -> Unit = {
        Text("确认提交", fontWeight = FontWeight.Bold)
    }
    /**
     * The three cancel entries draw the same text but stay separate values, one per dialog.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }
    internal val acceptPassText: @Composable () -> Unit = { Text("验收通过") }
    internal val acceptOpinionLabel: @Composable () -> Unit = { Text("验收意见（选填）") }
    /**
     * Success colour on the pass confirmation and danger colour on the reject confirmation set the
     * two actions apart.
     */
    internal val confirmPassText: @Composable RowScope.() -> Unit = {
        Text("确认通过", color = MesColors.success, fontWeight = FontWeight.Bold)
    }
    internal val cancelPassText: @Composable RowScope.() -> Unit = { Text("取消") }
    internal val rejectRectifyText: @Composable () -> Unit = { Text("退回整改") }
    internal val rejectReasonLabel: @Composable () -> Unit = { Text("退回原因（必填）") }
    internal val confirmRejectText: @Composable RowScope.() -> Unit = {
        Text("确认退回", color = MesColors.danger, fontWeight = FontWeight.Bold)
    }
    internal val cancelRejectText: @Composable RowScope.() -> Unit = { Text("取消") }
}

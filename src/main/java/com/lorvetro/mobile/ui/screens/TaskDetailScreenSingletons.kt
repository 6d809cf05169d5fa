/*
 * Holds fixed composable lambdas that draw Chinese text labels, button texts and one spacer for
 * the task detail screen. Each val is created once, when the object is first used. Every later
 * read therefore returns the same lambda instance, so a caller passes an identical slot argument
 * on each recomposition. None of the lambdas read state or take parameters, so each one always
 * draws the same content.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Static composable lambdas (labels, button texts, spacers) shared by TaskDetailScreen. */
@Suppress("ktlint")
internal object TaskDetailScreenSingletons {
    /**
     * The RowScope receiver means this can only be passed where a row-scoped slot is expected,
     * such as button content. It shows "report production exception (equipment / material /
     * quality / process)" in the danger colour at semibold weight.
     */
    val reportExceptionButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "上报生产异常（设备 / 物料 / 质量 / 工艺）",
                color = com.lorvetro.mobile.ui.theme.MesColors.danger,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
        }

    /**
     * It runs as a lazy list item and adds a fixed 16 dp vertical gap.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier.height(16.dp),
            )
        }

    val closeEquipmentDialogText: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "关闭")
        }

    val equipmentDialogTitle: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "选择作业设备")
        }

    /**
     * This "cancel" label, cancelReportText and cancelExceptionText draw the same text but are
     * separate instances, so they are not equal by reference.
     */
    val cancelPauseText: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "取消")
        }

    /**
     * It takes no receiver, so it fits plain slots such as a dialog title, and shows "pause
     * operation" in bold.
     */
    val pauseDialogTitle: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "暂停作业",
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
        }

    val pauseNoteLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "说明（选填）")
        }

    val pauseExceptionDescriptionLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "异常描述（必填）")
        }

    val cancelReportText: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "取消")
        }

    val goodQtyLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "输入本次合格数量")
        }

    val scrapQtyLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "报废数")
        }

    val reworkQtyLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "返工数")
        }

    /**
     * At 11 sp this "quantity" label is smaller than the default-size labels here.
     */
    val defectQtyLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "数量",
                fontSize = 11.sp,
            )
        }

    /**
     * It shows a one-character "delete" in the danger colour at 12 sp, inside a row-scoped slot.
     */
    val deleteDefectText: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "删",
                color = com.lorvetro.mobile.ui.theme.MesColors.danger,
                fontSize = 12.sp,
            )
        }

    val reportRemarkLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "备注（选填）")
        }

    val cancelExceptionText: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "取消")
        }

    val exceptionDescriptionLabel: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "异常描述（必填）")
        }

    /**
     * This is sample input text: "e.g. raw material A is missing, please replenish soon".
     */
    val exceptionDescriptionPlaceholder: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "例如：缺少原材料 A，请尽快补料")
        }
}

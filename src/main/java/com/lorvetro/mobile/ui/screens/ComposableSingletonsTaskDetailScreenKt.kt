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
internal object ComposableSingletonsTaskDetailScreenKt {
    /**
     * The RowScope receiver means this can only be passed where a row-scoped slot is expected,
     * such as button content. It shows "report production exception (equipment / material /
     * quality / process)" in the danger colour at semibold weight.
     */
    val `lambda$1307710568`: @Composable RowScope.() -> Unit =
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
    val `lambda$-77888506`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier.height(16.dp),
            )
        }

    val `lambda$-320837179`: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "关闭")
        }

    val `lambda$2084677772`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "选择作业设备")
        }

    /**
     * This "cancel" label, the one at 63 and the one at 105 draw the same text but are separate
     * instances, so they are not equal by reference.
     */
    val `lambda$-35080`: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "取消")
        }

    /**
     * It takes no receiver, so it fits plain slots such as a dialog title, and shows "pause
     * operation" in bold.
     */
    val `lambda$1139560531`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "暂停作业",
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
        }

    val `lambda$-669670366`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "说明（选填）")
        }

    val `lambda$633612948`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "异常描述（必填）")
        }

    val `lambda$740885998`: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "取消")
        }

    val `lambda$557076249`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "输入本次合格数量")
        }

    val `lambda$1029060902`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "报废数")
        }

    val `lambda$-1759089457`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "返工数")
        }

    /**
     * At 11 sp this "quantity" label is smaller than the default-size labels here.
     */
    val `lambda$-1065582534`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "数量",
                fontSize = 11.sp,
            )
        }

    /**
     * It shows a one-character "delete" in the danger colour at 12 sp, inside a row-scoped slot.
     */
    val `lambda$1007859575`: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "删",
                color = com.lorvetro.mobile.ui.theme.MesColors.danger,
                fontSize = 12.sp,
            )
        }

    val `lambda$-273236991`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "备注（选填）")
        }

    val `lambda$-2096436444`: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "取消")
        }

    val `lambda$1104628558`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "异常描述（必填）")
        }

    /**
     * This is sample input text: "e.g. raw material A is missing, please replenish soon".
     */
    val `lambda$1651021199`: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Text(text = "例如：缺少原材料 A，请尽快补料")
        }
}

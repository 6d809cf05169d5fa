/*
 * Holds fixed composable lambdas used by WarehouseScreen: empty-state cards for lazy lists, button
 * labels and a spacer. As vals in an object, each lambda is created once and shared across
 * recompositions.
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

import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.theme.MesColors

/** Provides the fixed composable lambdas of [WarehouseScreen]. */
@Suppress("UnusedReceiverParameter")
internal object WarehouseScreenSingletons {
    /**
     * The LazyItemScope receiver lets this serve directly as a lazy list item, shown when the list
     * has nothing to display.
     */
    internal val noPendingInboundOrders: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard("暂无待入库单", "采购到货、生产完工或退料单会显示在此处。")
    }
    internal val noPendingOutboundOrders: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard("暂无待出库单", "生产领料或销售发运出库单会显示在此处。")
    }
    internal val noPendingCheckTasks: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard("暂无盘点任务", "仓库盘点单会显示在此处。")
    }
    /**
     * The RowScope receiver matches content slots that lay out their children in a row.
     */
    internal val startCountButtonText: @Composable RowScope.() -> Unit = { Text("开始盘点") }
    internal val submitReviewButtonText: @Composable RowScope.() -> Unit = { Text("提交复核") }
    /**
     * This is the only label given a color, MesColors.success; the others use the default text
     * color.
     */
    internal val reviewPostButtonText: @Composable RowScope.() -> Unit = { Text("复核过账", color = MesColors.success) }
    /**
     * Without a receiver, this fits slots typed as plain composable lambdas.
     */
    internal val inputOrScanBatchText: @Composable () -> Unit = { Text("输入或扫描批次号") }
    internal val traceButtonText: @Composable RowScope.() -> Unit = { Text("追溯", fontWeight = FontWeight.Bold) }
    /**
     * This adds a fixed 16 dp vertical gap as its own lazy list item.
     */
    internal val verticalSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}

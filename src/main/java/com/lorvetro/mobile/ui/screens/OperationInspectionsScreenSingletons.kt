/*
 * Holds fixed composable lambdas for the operation inspections screen: an empty-list card, action
 * labels, a list spacer and input labels. Each is created once and reused on every recomposition;
 * none captures changing values.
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

// Static composable lambdas used by the operation inspections screen
object OperationInspectionsScreenSingletons {
    /**
     * List item shown when nothing awaits inspection, saying that all reported quantities of
     * inspected operations have been released.
     */
    internal val emptyOperationsCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            title = "暂无待检工序",
            message = "所有需检工序的已报工数量均已完成放行。"
        )
    }

    /**
     * RowScope content, so it fills a row-based slot such as a button; bold label for entering
     * inspection results and releasing.
     */
    internal val recordButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "录入检验结果并放行",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Submit-release label, coloured with the success colour to stand out from the cancel action.
     */
    internal val submitButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "提交放行",
            color = MesColors.success,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Adds 16 dp of vertical space as its own lazy list item.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * Label for the quantity released as qualified.
     */
    internal val acceptedQtyLabel: @Composable () -> Unit = {
        Text(text = "合格放行数")
    }

    /**
     * Label for the quantity returned for rework.
     */
    internal val reworkQtyLabel: @Composable () -> Unit = {
        Text(text = "退回返工")
    }

    /**
     * Label for the quantity judged scrap.
     */
    internal val rejectedQtyLabel: @Composable () -> Unit = {
        Text(text = "判废数")
    }

    /**
     * Cancel label for a row-based slot.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Label marking the inspection notes as optional.
     */
    internal val remarkLabel: @Composable () -> Unit = {
        Text(text = "检验说明（选填）")
    }
}

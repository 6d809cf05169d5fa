/*
 * Keeps fixed composable lambdas as vals of one object, so each is built once when the object
 * initializes and the same instance is reused wherever it is passed; none reads parameters or
 * state, so every call draws identical UI.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.ui.components.EmptyStateCard

/**
 * Shared composable lambdas used by BusinessHubScreen: empty-state cards for
 * the lists, the approve button label and a trailing spacer.
 */
object BusinessHubScreenSingletons {
    /**
     * The LazyItemScope receiver means this can run only as item content inside a lazy list; it
     * draws one EmptyStateCard with constant title and message.
     */
    internal val emptyExpenseClaimsCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            title = "暂无报销单",
            message = "提交的费用报销与付款进度将显示在此处。",
        )
    }

    internal val emptyKnowledgeCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            title = "暂无已发布制度",
            message = "已发布的企业制度与作业规范将显示在此处。",
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay their content
     * out in a Row.
     */
    internal val approveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "审批通过")
    }

    internal val emptyPurchaseOrdersCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            title = "暂无采购订单",
            message = "授权公司的采购订单交期与收货进度将显示在此处。",
        )
    }

    internal val emptyDirectoryCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            title = "通讯录为空",
            message = "暂无在职员工通讯录数据。",
        )
    }

    internal val emptySalesOrdersCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            title = "暂无销售订单",
            message = "客户订单交期、签收拒收与售后进度将显示在此处。",
        )
    }

    /**
     * This is a separate lazy item that adds 16 dp of fixed vertical space and draws nothing.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
}

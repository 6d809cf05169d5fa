/*
 * Holds fixed composable lambdas that take no arguments as single shared values. Screens pass them
 * as slot content, such as list items, button rows and a label, and reuse one instance instead of
 * building a new lambda on each recomposition. None of them reads state, so each always draws the
 * same text.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.theme.MesColors

/**
 * Fixed labels and list items of the exceptions screen and its cards.
 */
public object ExceptionsScreenSingletons {
  internal val emptyExceptionsCard: @Composable LazyItemScope.() -> Unit = @Composable
  {
    // Scoped to LazyItemScope, so it is placed as one list item, the card saying there are no
    // exceptions under the current filter.
    EmptyStateCard("暂无生产异常", "当前筛选条件下没有异常单据。")
  }

  internal val resolveButtonText: @Composable RowScope.() -> Unit = @Composable
  {
    Text(text = "填写处理结果并关闭", fontWeight = FontWeight.Bold)
  }

  internal val closeExceptionButtonText: @Composable RowScope.() -> Unit = @Composable
  {
    // The success color sets this closing action apart from the plain-text buttons below.
    Text(text = "关闭异常", color = MesColors.success, fontWeight = FontWeight.Bold)
  }

  internal val closeButtonText: @Composable RowScope.() -> Unit = @Composable
  {
    Text(text = "关闭")
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable
  {
    Text(text = "取消")
  }

  internal val openTaskButtonText: @Composable RowScope.() -> Unit = @Composable
  {
    Text(text = "查看关联派工任务")
  }

  internal val resolutionLabel: @Composable () -> Unit = @Composable {
    // This label only states that the result is required when closing; nothing in this lambda
    // enforces that.
    Text(text = "处理结果（关闭必填）")
  }
}

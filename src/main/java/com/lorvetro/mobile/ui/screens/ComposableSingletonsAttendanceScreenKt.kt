/*
 * Supplies fixed composable pieces for a monthly attendance screen: previous and next month
 * chevrons and a bold today label for month navigation, plus a list header, an empty-state card
 * and a trailing spacer. Each lambda is built once with the object and reused on every read. The
 * LazyItemScope receivers mean the last three can only be emitted from inside a lazy list item
 * block.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.ui.components.EmptyStateCard

object `ComposableSingletons$AttendanceScreenKt` {
    /**
     * Unlike the approvals icons, these chevrons carry content descriptions, so screen readers
     * announce them as previous month and next month.
     */
    internal val `lambda$-938415843`: @Composable () -> Unit =
        {
            Icon(Icons.Default.ChevronLeft, "上个月")
        }

    internal val `lambda$-533123807`: @Composable RowScope.() -> Unit =
        {
            Text("今天", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    internal val `lambda$-1648620460`: @Composable () -> Unit =
        {
            Icon(Icons.Default.ChevronRight, "下个月")
        }

    internal val `lambda$-1790687523`: @Composable LazyItemScope.() -> Unit =
        {
            Text("出勤明细（点击查看详情 / 更正结果）", style = MaterialTheme.typography.titleMedium)
        }

    /**
     * EmptyStateCard gets a title saying there are no records this month, and a hint to switch
     * months or wait for the factory attendance sync.
     */
    internal val `lambda$360553656`: @Composable LazyItemScope.() -> Unit =
        {
            EmptyStateCard(
                "本月暂无出勤记录",
                "切换月份或等待工厂考勤同步。",
            )
        }

    /**
     * A fixed 16 dp gap, emitted as its own list item.
     */
    internal val `lambda$775420897`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
        }
}

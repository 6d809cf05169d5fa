/*
 * Holds fixed composable lambdas that the incoming inspections screen passes in as slot content: a
 * placeholder card and a spacer for its lazy list, styled and plain text for row-scoped slots, and
 * plain text for parameterless slots. Each lambda is a val created once with the object, so every
 * call site reuses the same instance. None reads or writes state, so they need no call order.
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

// Shared, state-free composable lambdas used by the incoming inspections screen.
object IncomingInspectionsScreenSingletons {

    // Empty list placeholder
    internal val emptyInspectionsCard: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            "\u6682\u65e0\u68c0\u9a8c\u4efb\u52a1",
            "\u5f53\u524d\u7b5b\u9009\u72b6\u6001\u4e0b\u6ca1\u6709\u8d28\u68c0\u5355\u636e\u3002"
        )
    }

    /**
     * The RowScope receiver means this can only fill a row-scoped slot; the text is drawn bold in
     * the default color.
     */
    internal val `lambda$37876017`: @Composable RowScope.() -> Unit = {
        Text("\u5f55\u5165\u68c0\u9a8c\u7ed3\u679c", fontWeight = FontWeight.Bold)
    }

    /**
     * Emits one lazy item that takes a fixed 16 dp of height and no width.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    // Confirm button label
    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u63d0\u4ea4", color = MesColors.success, fontWeight = FontWeight.Bold)
    }

    // Cancel button label
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * This has no receiver, so it fits any parameterless composable slot; it uses the default text
     * style.
     */
    internal val acceptedQtyLabel: @Composable () -> Unit = {
        Text("\u5408\u683c\u6570\u91cf")
    }

    /**
     * Like the previous lambda, this is plain default-style text with no receiver.
     */
    internal val rejectedQtyLabel: @Composable () -> Unit = {
        Text("\u4e0d\u5408\u683c\u6570\u91cf")
    }

    /**
     * This is plain text with no styling or receiver.
     */
    internal val rejectReasonLabel: @Composable () -> Unit = {
        Text("\u4e0d\u5408\u683c\u539f\u56e0\uff08\u5fc5\u586b\uff09")
    }

    /**
     * This is the last text slot, also plain and unstyled.
     */
    internal val remarkLabel: @Composable () -> Unit = {
        Text("\u68c0\u9a8c\u5907\u6ce8\uff08\u9009\u586b\uff09")
    }
}

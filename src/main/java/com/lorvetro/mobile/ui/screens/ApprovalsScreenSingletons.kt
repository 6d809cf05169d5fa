/*
 * Holds fixed composable lambdas for an approvals screen: an add icon with a bold label, and a
 * placeholder, search icon and bold label for a search field and button. Each value is created
 * once when the object initializes, and every read returns that same instance.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ApprovalsScreenSingletons {
    /**
     * A null content description means accessibility services announce no label for this icon.
     */
    internal val createIcon: @Composable () -> Unit =
        {
            Icon(Icons.Default.Add, null)
        }

    internal val createText: @Composable () -> Unit =
        {
            Text(
                "发起申请",
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * This uses a smaller 13 sp font, while the other labels here keep the default size.
     */
    internal val searchHintText: @Composable () -> Unit =
        {
            Text(
                "按单号或标题搜索",
                fontSize = 13.sp,
            )
        }

    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Search,
                null,
            )
        }

    /**
     * The RowScope receiver means this label can only be invoked from a Row-based slot, such as a
     * Material3 button's content.
     */
    internal val searchButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                "搜索",
                fontWeight = FontWeight.Bold,
            )
        }
}

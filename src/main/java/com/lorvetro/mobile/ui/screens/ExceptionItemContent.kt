/*
 * Renders one row of the exceptions list as a clickable card. The item is read from the captured
 * list by index. Its status picks a text and background colour pair and a border tint. A click
 * selects the item, and the body is drawn by ExceptionCardContent using the same shared states.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.ui.theme.MesColors

class ExceptionItemContent(
    private val items: List<ProductionExceptionSummaryDto>,
    private val activeException: MutableState<ProductionExceptionSummaryDto?>,
    private val resolutionText: MutableState<String>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val exc = items[index]
        // Only the exact strings open and resolved get their own colours; any other status,
        // including a different letter case, falls back to the neutral secondary pair.
        val statusColor = when (exc.status) {
            "open" -> MesColors.danger to MesColors.dangerBg
            "resolved" -> MesColors.success to MesColors.successBg
            else -> MesColors.textSecondary to MesColors.surfaceMuted
        }
        androidx.compose.material3.Card(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(exc) {
                        {
                            activeException.value = exc
                            // Clearing the text gives each newly selected exception an empty
                            // resolution field.
                            resolutionText.value = ""
                        }
                    }
                ),
            shape = RoundedCornerShape(14.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = MesColors.surface),
            border = BorderStroke(1.dp, if (exc.status == "open") MesColors.danger.copy(alpha = 0.4f) else MesColors.border)
        ) {
            ExceptionCardContent(exc, statusColor.first, statusColor.second, activeException, resolutionText)
        }
    }
}

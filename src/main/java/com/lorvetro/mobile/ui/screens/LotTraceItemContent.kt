/*
 * Draws one lot-trace row of a lazy list. It wraps the item at the given index in a full-width
 * card with the theme's surface colour, a one-dp border and 14-dp rounded corners, and
 * LotTraceCardContent fills the card.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.LotTraceItemDto
import com.lorvetro.mobile.ui.theme.MesColors

internal class LotTraceItemContent(
    private val items: List<LotTraceItemDto>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index lies outside items.
        val row = items[index]
        Card(
            colors = CardDefaults.cardColors(containerColor = MesColors.surface),
            border = BorderStroke(1.dp, MesColors.border),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            LotTraceCardContent(row)
        }
    }
}

/*
 * Builds the per-index item lambda for purchase-order summaries. Each order is drawn by
 * PurchaseOrderCardContent inside a rounded card. The card's border switches to a half-transparent
 * danger colour when the order is overdue.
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

import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.ui.theme.MesColors

/**
 * The index must be valid for items; an index past the end throws.
 */
internal fun PurchaseOrderItemContent(items: List<PurchaseOrderSummaryDto>): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, if (item.isOverdue) MesColors.danger.copy(alpha = 0.5f) else MesColors.border)
    ) {
        PurchaseOrderCardContent(item)
    }
}

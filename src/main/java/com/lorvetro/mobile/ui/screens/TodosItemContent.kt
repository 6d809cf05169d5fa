package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.TodoItemDto
import com.lorvetro.mobile.ui.theme.MesColors

@Composable
internal fun LazyItemScope.TodosItemContent(
    items: List<TodoItemDto>,
    index: Int,
    onNavigateRoute: (String) -> Unit,
) {
    // Index must be within items, otherwise this throws IndexOutOfBoundsException.
    val dto = items[index]
    // Only the exact strings "danger" and "warning" get their own palettes. Any other severity
    // falls back to the primary accent over the same colour at 12% alpha.
    val (accent, bg) = when (dto.severity) {
        "danger" -> MesColors.danger to MesColors.dangerBg
        "warning" -> MesColors.warning to MesColors.warningBg
        else -> MesColors.primary to MesColors.primary.copy(alpha = 0.12f)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // Only clickable when the item carries a mobile route
            .clickable(enabled = !dto.mobileRoute.isNullOrBlank(), onClick = {
                dto.mobileRoute?.let(onNavigateRoute)
            }),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, if (dto.severity == "danger") MesColors.danger.copy(alpha = 0.4f) else MesColors.border),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(bg, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = todoEmoji(dto.category),
                    fontSize = 20.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column all leftover width, so the count on the right is
            // never pushed off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(dto.label, color = MesColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Spacer(Modifier.height(2.dp))
                // Line limits keep card heights close: up to two lines for the description and one
                // for the detail.
                Text(dto.description, color = MesColors.textSecondary, fontSize = 11.sp, maxLines = 2)
                Spacer(Modifier.height(4.dp))
                Text(dto.detail, color = MesColors.textSecondary, fontSize = 10.sp, maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = dto.count.toString(),
                color = accent,
                fontWeight = FontWeight.Black,
                fontSize = 22.sp,
            )
        }
    }
}

/**
 * The badge glyph of a to-do card, chosen by the item's category; an unknown category gets a pin.
 */
internal fun todoEmoji(type: String): String = when (type) {
    "tasks" -> "🏭"
    "approvals" -> "📝"
    "office-tasks" -> "📋"
    "attendance" -> "⏰"
    "announcements" -> "📢"
    "exceptions" -> "⚠️"
    "process-inspections", "incoming-inspections" -> "🔍"
    "warehouse", "stock-counts" -> "📦"
    else -> "📌"
}

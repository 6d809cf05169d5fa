/*
 * Renders one lot's trace card inside a padded column. It shows a bold header with the lot code
 * and product name, then a line with the received date and the number of movements. Each movement
 * follows as a divider, a line with the posting date, type, quantity and warehouse, and a line
 * with the document numbers.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.LotTraceItemDto
import com.lorvetro.mobile.ui.theme.MesColors

@Composable
internal fun ColumnScope.LotTraceCardContent(dto: LotTraceItemDto) {
    // The 6dp spacing applies to every child, dividers included, so each movement takes three
    // evenly spaced rows.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("批次 ${dto.code} · ${dto.productDisplayName}", color = MesColors.primary, fontWeight = FontWeight.Bold)
        Text("入库日期：${dto.receivedOn} · 共 ${dto.movements.size} 条流水", color = MesColors.textSecondary, fontSize = 12.sp)
        for (m in dto.movements) {
            // The divider comes before each movement, so it also separates the header from the
            // first one; with no movements only the two header lines appear, and the count reads
            // 0.
            HorizontalDivider(color = MesColors.border)
            // Every quantity uses the lot's single unit name; a null warehouse name leaves the
            // parentheses empty.
            Text(
                "${m.postingDate} · ${m.movementTypeLabel} ${m.quantity} ${dto.unitName}（${m.warehouseName ?: ""}）",
                fontSize = 13.sp,
            )
            // A null sourceNo drops the whole source segment, so the line ends right after the
            // document number.
            Text("单据：${m.documentNo}${m.sourceNo?.let { " · 来源 $it" } ?: ""}", color = MesColors.textMuted, fontSize = 11.sp)
        }
    }
}

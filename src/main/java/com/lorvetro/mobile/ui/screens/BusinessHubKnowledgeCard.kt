/*
 * Renders one knowledge document as @Composable ColumnScope content. It shows a small coloured
 * number-and-version line, a bold title and an optional grey excerpt, spaced 4dp apart inside 14dp
 * padding.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.ui.theme.MesColors

/** 知识文档卡片内容：编号与版本、标题，以及非空时最多 180 字的正文摘要。 */
internal class BusinessHubKnowledgeCard(
    private val doc: OfficeKnowledgeItemDto,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The version is prefixed with V, so version 3 shows as "V3".
            Text("${doc.docNo} · V${doc.version}", color = MesColors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(doc.title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // Null or blank content adds no line.
            doc.content?.takeIf { it.isNotBlank() }?.let {
                // take(180) keeps only the first 180 characters, so a 500-character body is cut
                // with no ellipsis, and a shorter body is shown whole.
                Text(it.take(180), color = MesColors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

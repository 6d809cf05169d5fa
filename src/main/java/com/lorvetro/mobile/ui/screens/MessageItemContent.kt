/*
 * Renders one message as card content: a title row with a read/unread pill, then the body and the
 * creation time, each shown only when present. The class only holds the message, and Content must
 * be called from a composable context.
 *
 * MessageItemContent renders one message row of a lazy list as a bordered, clickable card whose
 * border color shows read state. Clicking it runs MessagesScreenOpenAction: the message is marked
 * read if it was unread, then its route opens.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope

private class MessageBody(
    private val msg: MobileMessageDto
) {
    // 渲染单条消息内容
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width the pill leaves, which keeps the pill
                // at the row's end even for long titles.
                Text(text = msg.title, modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // 未读/已读状态标签
                StatusPill(
                    text = if (msg.isRead) "已读" else "未读",
                    color = if (msg.isRead) MesColors.textMuted else MesColors.danger,
                    background = if (msg.isRead) MesColors.surfaceMuted else MesColors.dangerBg
                )
            }
            val body = msg.body
            // A blank or whitespace-only body is skipped together with its spacer, so no empty gap
            // appears.
            if (body.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(body, color = MesColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            // A null createdAt drops the time line. Otherwise the value is shown as given, without
            // formatting.
            msg.createdAt?.let { ts ->
                Spacer(Modifier.height(6.dp))
                Text(ts, color = MesColors.textMuted, fontSize = 12.sp)
            }
        }
    }
}

internal class MessageItemContent(
    private val items: List<MobileMessageDto>,
    private val coroutineScope: CoroutineScope,
    private val repository: MesRepository,
    private val onNavigateRoute: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads from the list captured at construction, so index must be within it.
        val msg = items[index]
        // Click handler is rebuilt only when one of its captured values changes
        val onClick: () -> Unit = remember(coroutineScope, msg, repository, onNavigateRoute) {
            MessagesScreenOpenAction(coroutineScope, msg, repository, onNavigateRoute)
        }
        Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = MesColors.surface, border = BorderStroke(1.dp, if (msg.isRead) MesColors.border else MesColors.primary)) {
            MessageBody(msg).Content()
        }
    }

}

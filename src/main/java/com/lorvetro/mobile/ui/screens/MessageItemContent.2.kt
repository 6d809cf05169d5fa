/*
 * Renders one message row of a lazy list as a bordered, clickable card whose border color shows
 * read state. Clicking a status notification launches a coroutine that marks it read, then
 * resolves a route from its content and notification id and navigates there. Clicks on other
 * messages do nothing.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            {
                if (msg.isStatusNotification) {
                    // Launched in the supplied scope, so marking and navigation continue even if
                    // this item leaves composition.
                    coroutineScope.launch {
                        // A failure to mark as read is swallowed, so navigation still happens.
                        runCatching { repository.markRead(msg.shadowId) }
                        val route = resolveNotificationClickRoute(msg.content, msg.notificationId)
                        if (!route.isNullOrBlank()) {
                            onNavigateRoute(route)
                        }
                    }
                }
            }
        }
        Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = MesColors.surface, border = BorderStroke(1.dp, if (msg.isRead) MesColors.border else MesColors.primary)) {
            MessageBody(msg)
        }
    }

}

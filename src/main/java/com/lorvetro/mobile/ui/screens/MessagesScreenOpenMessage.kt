/*
 * Opens a message: an unread one is first marked read through the repository, then the caller
 * navigates to its mobileRoute.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun messagesScreenOpenMessage(
    msg: MobileMessageDto,
    repository: MesRepository,
    onNavigateRoute: (String) -> Unit
) {
    // 若消息处于未读状态，先标记已读，再执行导航
    if (!msg.isRead) {
        // The result is not checked, so navigation still happens if marking fails.
        repository.markMessageRead(msg.id)
    }
    onNavigateRoute(msg.mobileRoute)
}

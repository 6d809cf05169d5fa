/*
 * Turns opening one message into a no-argument click callback. Each invocation launches a new
 * coroutine in the given scope that runs messagesScreenOpenMessage for the captured message, so
 * repeated taps start separate runs.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.launch

internal class MessagesScreenOpenAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val msg: MobileMessageDto,
    private val repository: MesRepository,
    private val onNavigateRoute: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch { messagesScreenOpenMessage(msg, repository, onNavigateRoute) }
    }
}

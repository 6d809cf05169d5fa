/*
 * Wraps a reload of the message list as a no-argument callback for UI events; each call passes the
 * captured scope, repository and state holders unchanged to messagesScreenLoad.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.repository.MesRepository

internal class MessagesScreenLoadAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: MesRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val filter: MutableState<String>,
    private val messages: MutableState<List<MobileMessageDto>>
) : () -> Unit {
    override fun invoke() {
        messagesScreenLoad(scope, repository, loading, errorMessage, filter, messages)
    }
}

/*
 * Marks every message read through the repository. On success it sets a confirmation text and then
 * reloads the list with the same state holders. On error it stores the returned message in
 * errorMessage, and no reload happens.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository

internal suspend fun messagesScreenMarkAllRead(
    repository: MesRepository,
    successMessage: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    filter: MutableState<String>,
    messages: MutableState<List<MobileMessageDto>>
) {
    when (val result = repository.markAllMessagesRead()) {
        is ApiResult.Success -> {
            // The confirmation is written before the reload call, so it is already set however the
            // reload turns out.
            successMessage.value = "已全部标记为已读"
            // 刷新列表反映最新状态
            messagesScreenLoad(scope, repository, loading, errorMessage, filter, messages)
        }
        is ApiResult.Error -> errorMessage.value = result.message
    }
}

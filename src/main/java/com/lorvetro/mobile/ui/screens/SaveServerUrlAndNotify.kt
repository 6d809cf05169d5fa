/*
 * Suspending action that stores the typed server address through the repository and then shows a
 * confirmation.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * 保存输入的服务器地址并显示提示。
 */
internal class SaveServerUrlAndNotify(
    private val repository: MesRepository,
    private val serverUrlInput: MutableState<String>,
    private val serverSavedMessage: MutableState<String>,
) {
    suspend operator fun CoroutineScope.invoke() {
        repository.updateServerBaseUrl(serverUrlInput.value)
        // Set only after the update returns normally; if it throws, no message appears.
        serverSavedMessage.value = "已保存服务器地址"
    }
}

/*
 * Suspending action that writes a fixed default server address through the repository and then
 * shows a confirmation.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvetro.mobile.data.repository.MesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * 恢复构建默认服务器地址并显示提示。
 */
internal class RestoreDefaultServerUrl(
    private val repository: MesRepository,
    private val serverSavedMessage: MutableState<String>,
) {
    suspend operator fun CoroutineScope.invoke() {
        repository.updateServerBaseUrl(com.lorvetro.mobile.BuildConfig.DEFAULT_API_BASE_URL)
        // Reached only if updateServerBaseUrl returns without throwing.
        serverSavedMessage.value = "已恢复构建默认地址"
    }
}

/*
 * Wraps the MES API and the session store so callers use one object for login, profile refresh and
 * server address changes. hydrateRuntimeConfig copies the stored base URL and token into the
 * shared DynamicBaseUrlHolder, and login calls it before its request. A successful login puts the
 * new token in both the holder and the store. The three cached StateFlows start at null and are
 * exposed read-only.
 */
package com.lorvetro.mobile.data.repository

import android.os.Build
import com.lorvetro.mobile.data.local.SessionStoreContract
import com.lorvetro.mobile.data.local.StoredSession
import com.lorvetro.mobile.data.model.ApprovalMetaDto
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.model.LoginData
import com.lorvetro.mobile.data.model.LoginRequest
import com.lorvetro.mobile.data.model.MesOptionsDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.DynamicBaseUrlHolder
import com.lorvetro.mobile.data.network.MesApiService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MesRepository(
    private val api: MesApiService,
    private val sessionStore: SessionStoreContract,
    private val urlHolder: DynamicBaseUrlHolder,
) {
    /**
     * Pass-through flows from the session store, with no caching or transformation added here.
     */
    val serverBaseUrlFlow: Flow<String?> = sessionStore.serverBaseUrlFlow
    val sessionFlow: Flow<StoredSession> = sessionStore.sessionFlow
    val pendingDraftCountFlow: Flow<Int> = sessionStore.pendingDraftCountFlow

    /**
     * The mutable backing state stays private so only this class writes it.
     */
    private val _cachedMesOptions = MutableStateFlow<MesOptionsDto?>(null)
    val cachedMesOptions: StateFlow<MesOptionsDto?> = _cachedMesOptions.asStateFlow()

    private val _cachedHome = MutableStateFlow<HomeDataDto?>(null)
    val cachedHome: StateFlow<HomeDataDto?> = _cachedHome.asStateFlow()

    private val _cachedApprovalMeta = MutableStateFlow<ApprovalMetaDto?>(null)
    val cachedApprovalMeta: StateFlow<ApprovalMetaDto?> = _cachedApprovalMeta.asStateFlow()

    suspend fun hydrateRuntimeConfig() {
        urlHolder.baseUrl = sessionStore.getServerBaseUrl()
        urlHolder.bearerToken = sessionStore.getToken()
    }

    suspend fun updateServerBaseUrl(url: String) {
        sessionStore.setServerBaseUrl(url)
        // Reads the value back from the store rather than using url, so the holder gets whatever
        // form the store saved.
        urlHolder.baseUrl = sessionStore.getServerBaseUrl()
    }

    suspend fun getServerBaseUrl(): String? = sessionStore.getServerBaseUrl()

    suspend fun login(identifier: String, password: String): ApiResult<LoginData> {
        hydrateRuntimeConfig()
        // Falls back to Android if reading the build fields throws or gives blank text: an empty
        // manufacturer and model give a single space, which trims to blank.
        val deviceName = runCatching {
            "${Build.MANUFACTURER} ${Build.MODEL}"
        }.getOrDefault("Android").trim().ifBlank { "Android" }
        val res = ApiClientFactory.safeCall {
            api.login(
                LoginRequest(
                    identifier.trim(),
                    password,
                    deviceName,
                ),
            )
        }
        // On failure nothing is changed, so the previous token and session stay in place.
        if (res is ApiResult.Success) {
            clearInMemoryCaches()
            urlHolder.bearerToken = res.data.token
            sessionStore.saveSession(res.data.token, res.data.user)
        }
        return res
    }

    suspend fun refreshMe(): ApiResult<MobileUserDto> {
        // The stored user is updated only on success.
        val res = ApiClientFactory.safeCall(::clearAllLocalAccountData) { api.me() }
        if (res is ApiResult.Success) {
            sessionStore.updateUser(res.data)
        }
        return res
    }
}

/*
 * Wraps the MesApiService calls so that each one runs through ApiClientFactory.safeCall, with
 * handleUnauthorized passed as its first argument. Successful home and MES option responses are
 * kept in in-memory state flows. Only fetchMesOptions reads its cache back. logout and
 * handleUnauthorized end in the same clearing path, which drops the bearer token, both caches and
 * the stored session.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.local.SessionStoreContract
import com.lorvetro.mobile.data.model.ApprovalMetaDto
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.model.MesOptionsDto
import com.lorvetro.mobile.data.model.ScanResultDto
import com.lorvetro.mobile.data.model.StartTaskRequest
import com.lorvetro.mobile.data.model.StartTaskResultDto
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.DynamicBaseUrlHolder
import com.lorvetro.mobile.data.network.MesApiService
import kotlinx.coroutines.flow.MutableStateFlow

class MesRepository(
    private val api: MesApiService,
    private val sessionStore: SessionStoreContract,
    private val urlHolder: DynamicBaseUrlHolder
) {
    private val _cachedHome = MutableStateFlow<HomeDataDto?>(null)
    private val _cachedApprovalMeta = MutableStateFlow<ApprovalMetaDto?>(null)

    suspend fun logout() {
        try {
            // The server logout is only tried when a non-blank bearer token is set; with no token,
            // only the local data is cleared.
            if (!urlHolder.getBearerToken().isNullOrBlank()) {
                api.logout()
            }
        } catch (_: Throwable) {
            // A failed server logout still clears the local session below.
        } finally {
            // This sits in finally, so local data is cleared whether the server call succeeds,
            // throws or is skipped.
            clearAllLocalAccountData()
        }
    }

    internal suspend fun handleUnauthorized() {
        clearAllLocalAccountData()
    }

    private suspend fun clearAllLocalAccountData() {
        // The token is cleared first, then the in-memory caches, then the persisted session.
        urlHolder.setBearerToken(null)
        clearInMemoryCaches()
        sessionStore.clearUserSessionAndData()
    }

    private fun clearInMemoryCaches() {
        _cachedHome.value = null
        _cachedMesOptions.value = null
        _cachedApprovalMeta.value = null
    }

    suspend fun fetchHome(): ApiResult<HomeDataDto> {
        val result =
            ApiClientFactory.safeCall({ handleUnauthorized() }) { api.home() }
        if (result is ApiResult.Success) {
            _cachedHome.value = result.data
            // A successful home fetch also refreshes the stored user from the response.
            sessionStore.updateUser(result.data.user)
        }
        return result
    }

    private val _cachedMesOptions = MutableStateFlow<MesOptionsDto?>(null)

    /**
     * The first call fetches and caches the options, and a later call with forceRefresh false
     * returns the cached value. A failed fetch returns its error and leaves any earlier cache in
     * place.
     */
    suspend fun fetchMesOptions(forceRefresh: Boolean = false): ApiResult<MesOptionsDto> {
        val cached = _cachedMesOptions.value
        if (!forceRefresh && cached != null) {
            return ApiResult.Success(cached)
        }
        val result =
            ApiClientFactory.safeCall({ handleUnauthorized() }) { api.mesOptions() }
        if (result is ApiResult.Success) {
            _cachedMesOptions.value = result.data
        }
        return result
    }

    suspend fun listTasks(
        status: String? = null,
        query: String? = null
    ): ApiResult<List<TaskDto>> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            // A blank or whitespace-only query is sent as null rather than as text.
            api.listTasks(status = status, query = query?.takeIf { it.isNotBlank() })
        }

    suspend fun scanCode(code: String): ApiResult<ScanResultDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            // Whitespace around the scanned code is trimmed before it is sent.
            api.scan(code.trim())
        }

    suspend fun getTask(dispatchId: Long): ApiResult<TaskDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) { api.getTask(dispatchId) }

    suspend fun startTask(dispatchId: Long, equipmentId: Long? = null): ApiResult<StartTaskResultDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            api.startTask(dispatchId, StartTaskRequest(equipmentId))
        }
}

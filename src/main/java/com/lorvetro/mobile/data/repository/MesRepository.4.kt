/*
 * Sends production-exception and approval requests to MesApiService and returns each outcome as an
 * ApiResult from safeCall. The only state is the approval metadata: fetchApprovalMeta stores the
 * last successful response in a MutableStateFlow and reuses it until forceRefresh is passed. The
 * three list calls share PAGE_SIZE paging defaults and drop blank search text before the request.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.ApprovalMetaDto
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.model.ResolveExceptionRequest
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService
import kotlinx.coroutines.flow.MutableStateFlow

// Exception resolve and cancel calls and the approval fetch and list calls,
// each wrapped in the shared safe-call helper.
class MesRepository(private val api: MesApiService) {

    // Approval metadata, reused until a forced refresh.
    private val _cachedApprovalMeta = MutableStateFlow<ApprovalMetaDto?>(null)

    suspend fun resolveException(exceptionId: Long, resolution: String): ApiResult<ProductionExceptionSummaryDto> =
        safeCall { api.resolveException(exceptionId, ResolveExceptionRequest(resolution)) }

    suspend fun cancelException(exceptionId: Long): ApiResult<ProductionExceptionSummaryDto> =
        safeCall { api.cancelException(exceptionId) }

    // ----- Approvals (결재 인박스) -----

    suspend fun fetchApprovalMeta(forceRefresh: Boolean = false): ApiResult<ApprovalMetaDto> {
        // A cached value is returned as a Success without a network call, unless forceRefresh is
        // true or nothing has been cached yet.
        _cachedApprovalMeta.value?.let { if (!forceRefresh) return ApiResult.Success(it) }
        val result = safeCall { api.approvalMeta() }
        // Only successes are stored, so a failed refresh keeps the earlier cached metadata but
        // still returns the failure.
        if (result is ApiResult.Success) {
            _cachedApprovalMeta.value = result.data
        }
        return result
    }

    /**
     * A blank query such as "  " is sent as null, so the inbox is not filtered by text; pages
     * start at 1.
     */
    suspend fun listApprovalInbox(
        query: String? = null,
        page: Int = 1,
        perPage: Int = PAGE_SIZE,
    ): ApiResult<List<ApprovalDto>> =
        safeCall { api.approvalInbox(query?.takeIf { it.isNotBlank() }, page, perPage) }

    suspend fun listApprovalSubmitted(
        status: String? = null,
        query: String? = null,
        page: Int = 1,
        perPage: Int = PAGE_SIZE,
    ): ApiResult<List<ApprovalDto>> =
        safeCall {
            // Unlike query, status is passed on unchanged, so an empty string still reaches the
            // API.
            api.approvalSubmitted(
                status,
                query?.takeIf { it.isNotBlank() },
                page,
                perPage,
            )
        }

    suspend fun listApprovalHandled(
        query: String? = null,
        page: Int = 1,
        perPage: Int = PAGE_SIZE,
    ): ApiResult<List<ApprovalDto>> =
        safeCall { api.approvalHandled(query?.takeIf { it.isNotBlank() }, page, perPage) }

    suspend fun getApproval(approvalId: Long): ApiResult<ApprovalDto> =
        safeCall { api.getApproval(approvalId) }

    suspend fun approvalTransferCandidates(approvalId: Long): ApiResult<List<TransferCandidateDto>> =
        safeCall { api.approvalTransferCandidates(approvalId) }

}

/**
 * Default page size for all three approval list calls.
 */
internal const val PAGE_SIZE = 20

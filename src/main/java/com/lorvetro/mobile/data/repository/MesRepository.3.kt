/*
 * Wraps MES API calls and local draft storage behind one repository. Every network call goes
 * through ApiClientFactory.safeCall with handleUnauthorized as its callback, which yields an
 * ApiResult. Report and exception submissions also remove the stored draft for their dispatch, but
 * only after a successful result. The draft methods pass straight through to the session store,
 * keyed by dispatchId.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.local.SessionStoreContract
import com.lorvetro.mobile.data.model.PauseTaskRequest
import com.lorvetro.mobile.data.model.PauseTaskResultDto
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.model.ReportExceptionRequest
import com.lorvetro.mobile.data.model.ReportExceptionResultDto
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.model.ReportProductionResultDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService

// Pause, report, pending-draft and exception query operations that talk to the MES API
// and the session store.
class MesRepository(
    private val api: MesApiService,
    private val sessionStore: SessionStoreContract,
) {
    suspend fun pauseTask(dispatchId: Long, request: PauseTaskRequest): ApiResult<PauseTaskResultDto> =
        ApiClientFactory.safeCall({ handleUnauthorized(it) }) { api.pauseTask(dispatchId, request) }

    suspend fun reportProduction(
        dispatchId: Long,
        idempotencyKey: String,
        request: ReportProductionRequest,
    ): ApiResult<ReportProductionResultDto> {
        val response = ApiClientFactory.safeCall({ handleUnauthorized(it) }) {
            // The key is sent both as its own argument and copied into the body, so the two always
            // match whatever key the caller's request already held.
            api.reportProduction(dispatchId, idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
        }
        // A successful report makes the locally kept draft obsolete.
        if (response is ApiResult.Success) {
            // Any non-success result leaves the draft stored, so the report can still be
            // resubmitted later.
            sessionStore.clearPendingReportDraft(dispatchId)
        }
        return response
    }

    suspend fun reportException(
        dispatchId: Long,
        idempotencyKey: String,
        request: ReportExceptionRequest,
    ): ApiResult<ReportExceptionResultDto> {
        val response = ApiClientFactory.safeCall({ handleUnauthorized(it) }) {
            // As with reports, the body's idempotencyKey is overwritten with the argument so both
            // copies agree.
            api.reportException(
                dispatchId,
                idempotencyKey,
                request.copy(idempotencyKey = idempotencyKey),
            )
        }
        // A successful report makes the locally kept draft obsolete.
        if (response is ApiResult.Success) {
            // Cleared only on success; a failed call keeps the exception draft for another
            // attempt.
            sessionStore.clearPendingExceptionDraft(dispatchId)
        }
        return response
    }

    suspend fun savePendingReportDraft(draft: PendingReportDraft) {
        sessionStore.savePendingReportDraft(draft)
    }

    suspend fun getPendingReportDraft(dispatchId: Long): PendingReportDraft? = sessionStore.getPendingReportDraft(dispatchId)

    suspend fun listPendingReportDrafts(): List<PendingReportDraft> = sessionStore.listPendingReportDrafts()

    /**
     * Manual clearing, for when a draft must go without a successful submission; successful
     * reports already clear it themselves.
     */
    suspend fun clearPendingReportDraft(dispatchId: Long) {
        sessionStore.clearPendingReportDraft(dispatchId)
    }

    suspend fun savePendingExceptionDraft(draft: PendingExceptionDraft) {
        sessionStore.savePendingExceptionDraft(draft)
    }

    suspend fun getPendingExceptionDraft(dispatchId: Long): PendingExceptionDraft? = sessionStore.getPendingExceptionDraft(dispatchId)

    suspend fun listPendingExceptionDrafts(): List<PendingExceptionDraft> = sessionStore.listPendingExceptionDrafts()

    /**
     * Same as the report variant, for exception drafts under the same dispatchId.
     */
    suspend fun clearPendingExceptionDraft(dispatchId: Long) {
        sessionStore.clearPendingExceptionDraft(dispatchId)
    }

    /**
     * With no arguments this asks for page 1 of open exceptions, 20 per page, with no status or
     * search filter.
     */
    suspend fun listExceptions(
        scope: String = "open",
        status: String? = null,
        query: String? = null,
        page: Int = 1,
        perPage: Int = 20,
    ): ApiResult<List<ProductionExceptionSummaryDto>> = ApiClientFactory.safeCall({ handleUnauthorized(it) }) {
        // A blank search is sent as null: "  " or "" means no search term rather than an empty
        // one.
        api.listExceptions(
            scope,
            status,
            query?.takeIf { it.isNotBlank() },
            page,
            perPage,
        )
    }

    /**
     * Fetches one exception by id, going through the same unauthorized handling as the list call.
     */
    suspend fun getException(exceptionId: Long): ApiResult<ProductionExceptionSummaryDto> =
        ApiClientFactory.safeCall({ handleUnauthorized(it) }) { api.getException(exceptionId) }

}

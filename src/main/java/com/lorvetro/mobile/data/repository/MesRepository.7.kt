/*
 * Exposes announcements, to-dos, operation inspections and incoming inspections from the injected
 * MesApiService as suspending calls that return ApiResult. Every method hands its API call to
 * ApiClientFactory.safeCall with unwrapData as the mapper, so callers never see the raw response.
 * The repository holds no state beyond the api reference. Recording calls need a caller-supplied
 * idempotency key, which travels both as its own argument and inside the request body.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.data.model.MarkReadResultDto
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.model.RecordIncomingInspectionRequest
import com.lorvetro.mobile.data.model.RecordIncomingInspectionResultDto
import com.lorvetro.mobile.data.model.RecordOperationInspectionRequest
import com.lorvetro.mobile.data.model.RecordOperationInspectionResultDto
import com.lorvetro.mobile.data.model.TodosDataDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService

/**
 * Each call goes through the shared safe-call wrapper, which turns the raw response
 * into an [ApiResult] with the given mapper.
 */
class MesRepository(
    private val api: MesApiService,
) {
    /**
     * The filter argument is "unread" when unreadOnly is true; when false, null is passed, so no
     * filter value is sent.
     */
    suspend fun listAnnouncements(unreadOnly: Boolean): ApiResult<List<AnnouncementDto>> =
        ApiClientFactory.safeCall(::unwrapData) { api.announcements(if (unreadOnly) "unread" else null) }

    suspend fun getAnnouncement(announcementId: Long): ApiResult<AnnouncementDto> =
        ApiClientFactory.safeCall(::unwrapData) { api.getAnnouncement(announcementId) }

    suspend fun markAnnouncementRead(announcementId: Long): ApiResult<MarkReadResultDto> =
        ApiClientFactory.safeCall(::unwrapData) { api.markAnnouncementRead(announcementId) }

    suspend fun fetchTodos(): ApiResult<TodosDataDto> = ApiClientFactory.safeCall(::unwrapData) { api.todos() }

    /**
     * Scope defaults to "awaiting". A query of "   " or "" becomes null before the call.
     */
    suspend fun listOperationInspections(
        scope: String = "awaiting",
        query: String? = null,
    ): ApiResult<List<OperationInspectionItemDto>> =
        ApiClientFactory.safeCall(::unwrapData) {
            // A blank query is sent as no query at all.
            val q = query?.takeIf { it.isNotBlank() }
            api.listOperationInspections(scope, q)
        }

    suspend fun getOperationInspection(operationId: Long): ApiResult<OperationInspectionItemDto> =
        ApiClientFactory.safeCall(::unwrapData) { api.getOperationInspection(operationId) }

    suspend fun recordOperationInspection(
        operationId: Long,
        idempotencyKey: String,
        request: RecordOperationInspectionRequest,
    ): ApiResult<RecordOperationInspectionResultDto> =
        ApiClientFactory.safeCall(::unwrapData) {
            // The copy overwrites any key already in the request, so the separate key and the body
            // key always match. For example, a request holding "a" called with key "b" sends "b"
            // in both places.
            api.recordOperationInspection(operationId, idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
        }

    /**
     * Status defaults to "open" and kind to null. Passing status = null explicitly drops the
     * status filter too.
     */
    suspend fun listIncomingInspections(
        kind: String? = null,
        status: String? = "open",
        query: String? = null,
    ): ApiResult<List<IncomingInspectionDto>> =
        ApiClientFactory.safeCall(::unwrapData) {
            // A blank query is sent as no query at all.
            val q = query?.takeIf { it.isNotBlank() }
            api.listIncomingInspections(kind, status, q)
        }

    suspend fun recordIncomingInspection(
        inspectionId: Long,
        idempotencyKey: String,
        request: RecordIncomingInspectionRequest,
    ): ApiResult<RecordIncomingInspectionResultDto> =
        ApiClientFactory.safeCall(::unwrapData) {
            // As with operation inspections, the body's idempotencyKey is replaced by the argument
            // so both copies agree.
            api.recordIncomingInspection(inspectionId, idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
        }
}

/*
 * Wraps the office-task and attendance endpoints of MesApiService in suspend functions that build
 * a request body from plain arguments and run one API call through ApiClientFactory.safeCall,
 * returning its ApiResult. Every method passes the same handleUnauthorized callback to safeCall,
 * so that behaviour is defined in one place. The methods keep no state and can be called in any
 * order.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.AddOfficeTaskCommentRequest
import com.lorvetro.mobile.data.model.ConfirmAttendanceRequest
import com.lorvetro.mobile.data.model.ConfirmAttendanceResultDto
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.model.OfficeTaskNoteRequest
import com.lorvetro.mobile.data.model.RejectOfficeTaskRequest
import com.lorvetro.mobile.data.model.UpdateOfficeTaskProgressRequest
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService

/**
 * Holds only the injected api; nothing is cached, so every method call goes straight to api.
 */
class MesRepository(
    private val api: MesApiService,
) {

    /**
     * With no arguments it asks for page 1 with 20 tasks in the "assigned" scope and no status or
     * search filter.
     */
    suspend fun listOfficeTasks(
        scope: String = "assigned",
        status: String? = null,
        query: String? = null,
        page: Int = 1,
        perPage: Int = 20,
    ): ApiResult<List<OfficeTaskDto>> = ApiClientFactory.safeCall({ handleUnauthorized() }) {
        api.listOfficeTasks(
            scope = scope,
            status = status,
            // A blank search text is sent as no filter.
            q = query?.takeIf { it.isNotBlank() },
            page = page,
            perPage = perPage,
        )
    }

    suspend fun getOfficeTask(taskId: Long): ApiResult<OfficeTaskDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            api.getOfficeTask(taskId)
        }

    /**
     * progress is sent as given with no range check here, and note may be null.
     */
    suspend fun updateOfficeTaskProgress(
        taskId: Long,
        progress: Int,
        note: String? = null,
    ): ApiResult<OfficeTaskDto> = ApiClientFactory.safeCall({ handleUnauthorized() }) {
        api.updateOfficeTaskProgress(
            taskId,
            UpdateOfficeTaskProgressRequest(progress = progress, note = note),
        )
    }

    suspend fun addOfficeTaskComment(taskId: Long, body: String): ApiResult<OfficeTaskDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            api.addOfficeTaskComment(taskId, AddOfficeTaskCommentRequest(body))
        }

    suspend fun submitOfficeTaskAcceptance(taskId: Long, note: String? = null): ApiResult<OfficeTaskDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            api.submitOfficeTaskAcceptance(taskId, OfficeTaskNoteRequest(note))
        }

    suspend fun acceptOfficeTask(taskId: Long, note: String? = null): ApiResult<OfficeTaskDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            api.acceptOfficeTask(taskId, OfficeTaskNoteRequest(note))
        }

    /**
     * Unlike acceptOfficeTask, a reason is required and cannot be null.
     */
    suspend fun rejectOfficeTaskAcceptance(taskId: Long, reason: String): ApiResult<OfficeTaskDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            api.rejectOfficeTaskAcceptance(taskId, RejectOfficeTaskRequest(reason))
        }

    // ---- 근태 -------------------------------------------------------------
    suspend fun attendanceConfirm(period: String): ApiResult<ConfirmAttendanceResultDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            // period is passed through unchanged as the only field of the request.
            api.attendanceConfirm(ConfirmAttendanceRequest(period))
        }

}

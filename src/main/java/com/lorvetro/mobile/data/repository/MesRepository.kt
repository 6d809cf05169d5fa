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
import com.lorvetro.mobile.data.model.AddOfficeTaskCommentRequest
import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.model.ApiEnvelope
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.ApprovalMetaDto
import com.lorvetro.mobile.data.model.AttendanceDayDto
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.model.ConfirmAttendanceRequest
import com.lorvetro.mobile.data.model.ConfirmAttendanceResultDto
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.model.DecideApprovalResultDto
import com.lorvetro.mobile.data.model.EhsIncidentDto
import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.data.model.EquipmentMaintenanceDto
import com.lorvetro.mobile.data.model.ExecutiveBriefingDto
import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.data.model.LoginData
import com.lorvetro.mobile.data.model.LoginRequest
import com.lorvetro.mobile.data.model.LotTraceResponseDto
import com.lorvetro.mobile.data.model.MarkReadResultDto
import com.lorvetro.mobile.data.model.MesOptionsDto
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.model.OfficeTaskNoteRequest
import com.lorvetro.mobile.data.model.OfficeVisitorItemDto
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.model.PauseTaskRequest
import com.lorvetro.mobile.data.model.PauseTaskResultDto
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.model.PostWarehouseDocumentRequest
import com.lorvetro.mobile.data.model.PostWarehouseDocumentResultDto
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.model.ProjectWbsTaskDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.RecordCountedQtyRequest
import com.lorvetro.mobile.data.model.RecordIncomingInspectionRequest
import com.lorvetro.mobile.data.model.RecordIncomingInspectionResultDto
import com.lorvetro.mobile.data.model.RecordOperationInspectionRequest
import com.lorvetro.mobile.data.model.RecordOperationInspectionResultDto
import com.lorvetro.mobile.data.model.RejectOfficeTaskRequest
import com.lorvetro.mobile.data.model.ReportExceptionRequest
import com.lorvetro.mobile.data.model.ReportExceptionResultDto
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.model.ReportProductionResultDto
import com.lorvetro.mobile.data.model.ResolveExceptionRequest
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.model.ScanResolveDataDto
import com.lorvetro.mobile.data.model.ScanResultDto
import com.lorvetro.mobile.data.model.SelfClockRequest
import com.lorvetro.mobile.data.model.SelfClockResultDto
import com.lorvetro.mobile.data.model.ShiftHandoverDto
import com.lorvetro.mobile.data.model.StartTaskRequest
import com.lorvetro.mobile.data.model.StartTaskResultDto
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.SubmitApprovalRequest
import com.lorvetro.mobile.data.model.SubmitApprovalResultDto
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.model.TodosDataDto
import com.lorvetro.mobile.data.model.TransferApprovalRequest
import com.lorvetro.mobile.data.model.TransferApprovalResultDto
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.model.UpdateOfficeTaskProgressRequest
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.model.WithdrawApprovalRequest
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.DynamicBaseUrlHolder
import com.lorvetro.mobile.data.network.MesApiService
import com.lorvetro.mobile.location.AttendanceLocationSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Response

class MesRepository(
    private val api: MesApiService,
    private val sessionStore: SessionStoreContract,
    private val urlHolder: DynamicBaseUrlHolder,
) {
    /**
     * Pass-through flows from the session store, with no caching or transformation added here.
     */
    val serverBaseUrlFlow: Flow<String?> = sessionStore.serverBaseUrlFlow
    val sessionFlow: Flow<StoredSession?> = sessionStore.sessionFlow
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
        // Nothing saved reads as "": the holder then keeps its default address.
        sessionStore.getServerBaseUrl()?.takeIf { it.isNotBlank() }?.let { urlHolder.baseUrl = it }
        urlHolder.bearerToken = sessionStore.getToken()
    }

    suspend fun updateServerBaseUrl(url: String) {
        sessionStore.setServerBaseUrl(url)
        // Reads the value back from the store rather than using url, so the holder gets whatever
        // form the store saved; a blank one leaves the holder as it is.
        sessionStore.getServerBaseUrl()?.takeIf { it.isNotBlank() }?.let { urlHolder.baseUrl = it }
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

    /*
     * Wraps the MesApiService calls so that each one runs through ApiClientFactory.safeCall, with
     * handleUnauthorized passed as its first argument. Successful home and MES option responses are
     * kept in in-memory state flows. Only fetchMesOptions reads its cache back. logout and
     * handleUnauthorized end in the same clearing path, which drops the bearer token, both caches and
     * the stored session.
     */
    suspend fun logout() {
        try {
            // The server logout is only tried when a non-blank bearer token is set; with no token,
            // only the local data is cleared.
            if (!urlHolder.bearerToken.isNullOrBlank()) {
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

    private suspend fun <T> safeCall(call: suspend () -> Response<ApiEnvelope<T>>): ApiResult<T> =
        ApiClientFactory.safeCall(::handleUnauthorized, call)

    private suspend fun clearAllLocalAccountData() {
        // The token is cleared first, then the in-memory caches, then the persisted session.
        urlHolder.bearerToken = null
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

    /*
     * Wraps MES API calls and local draft storage behind one repository. Every network call goes
     * through ApiClientFactory.safeCall with handleUnauthorized as its callback, which yields an
     * ApiResult. Report and exception submissions also remove the stored draft for their dispatch, but
     * only after a successful result. The draft methods pass straight through to the session store,
     * keyed by dispatchId.
     */
    // Pause, report, pending-draft and exception query operations that talk to the MES API
    // and the session store.
    suspend fun pauseTask(dispatchId: Long, request: PauseTaskRequest): ApiResult<PauseTaskResultDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) { api.pauseTask(dispatchId, request) }

    suspend fun reportProduction(
        dispatchId: Long,
        idempotencyKey: String,
        request: ReportProductionRequest,
    ): ApiResult<ReportProductionResultDto> {
        val response = ApiClientFactory.safeCall({ handleUnauthorized() }) {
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
        val response = ApiClientFactory.safeCall({ handleUnauthorized() }) {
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
        perPage: Int = PAGE_SIZE,
    ): ApiResult<List<ProductionExceptionSummaryDto>> = ApiClientFactory.safeCall({ handleUnauthorized() }) {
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
        ApiClientFactory.safeCall({ handleUnauthorized() }) { api.getException(exceptionId) }

    /*
     * Sends production-exception and approval requests to MesApiService and returns each outcome as an
     * ApiResult from safeCall. The only state is the approval metadata: fetchApprovalMeta stores the
     * last successful response in a MutableStateFlow and reuses it until forceRefresh is passed. The
     * three list calls share PAGE_SIZE paging defaults and drop blank search text before the request.
     */
    // Exception resolve and cancel calls and the approval fetch and list calls,
    // each wrapped in the shared safe-call helper.
    suspend fun resolveException(exceptionId: Long, resolution: String): ApiResult<ProductionExceptionSummaryDto> =
        safeCall { api.resolveException(exceptionId, ResolveExceptionRequest(resolution)) }

    suspend fun cancelException(exceptionId: Long): ApiResult<ProductionExceptionSummaryDto> =
        safeCall { api.cancelException(exceptionId) }

    // ----- Approvals (approval inbox) -----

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

    /*
     * Wraps the remote approval and attendance endpoints as suspend calls, each routed through
     * ApiClientFactory.safeCall with handleUnauthorized so it returns an ApiResult. Approval submit, decide
     * and withdraw take one idempotency key and send it both as its own argument and inside the
     * request body, so the two always match. Clock-in and clock-out share one builder that turns an
     * optional location snapshot into nullable request fields. The only state the methods share is the
     * injected service, so they need no particular call order.
     */
    /** 审批提交；idempotencyKey 同时写入 header 与 request 体 */
    suspend fun submitApproval(
        idempotencyKey: String,
        request: SubmitApprovalRequest,
    ): ApiResult<SubmitApprovalResultDto> = safeCall {
        // The copy overwrites any key already in the request, so a request built with key "a" but
        // called with "b" sends "b" in both places.
        api.submitApproval(idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
    }

    /** 审批决策；idempotencyKey 同时写入 header 与 request 体 */
    suspend fun decideApproval(
        approvalId: Long,
        idempotencyKey: String,
        request: DecideApprovalRequest,
    ): ApiResult<DecideApprovalResultDto> = safeCall {
        // The key is overridden the same way as in submit, while approvalId goes only as a
        // separate argument.
        api.decideApproval(approvalId, idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
    }

    /**
     * 撤回审批
     *
     * request 内 [WithdrawApprovalRequest.idempotencyKey] 与 header 对齐。note 可为 null。
     */
    suspend fun withdrawApproval(
        approvalId: Long,
        idempotencyKey: String,
        note: String? = null,
    ): ApiResult<DecideApprovalResultDto> = safeCall {
        // The body is built here, so callers supply only the optional note, and a null note is
        // forwarded as null.
        api.withdrawApproval(
            approvalId,
            idempotencyKey,
            WithdrawApprovalRequest(note = note, idempotencyKey = idempotencyKey),
        )
    }

    /** 审批转交 */
    suspend fun transferApproval(
        approvalId: Long,
        targetUserId: Long,
        reason: String,
        expectedStep: Int? = null,
    ): ApiResult<TransferApprovalResultDto> = safeCall {
        // Unlike the other approval actions, a transfer sends no idempotency key, and a null
        // expectedStep is passed through unchanged.
        api.transferApproval(
            approvalId,
            TransferApprovalRequest(
                targetUserId = targetUserId,
                reason = reason,
                expectedStep = expectedStep,
            ),
        )
    }

    // ==========================================
    // 考勤打卡
    // ==========================================

    /** 打卡总览 */
    suspend fun fetchAttendanceOverview(
        period: String? = null,
    ): ApiResult<AttendanceOverviewDto> = safeCall {
        // A null period is handed to the service as null.
        api.attendanceOverview(period)
    }

    /** 指定日期考勤结果 */
    suspend fun fetchAttendanceDay(
        workDate: String,
    ): ApiResult<AttendanceDayDto> = safeCall {
        api.attendanceDay(workDate)
    }

    /** 上班打卡 */
    suspend fun attendanceClockIn(
        remark: String? = null,
        location: AttendanceLocationSnapshot? = null,
    ): ApiResult<SelfClockResultDto> = safeCall {
        // With a null location every location field is null and only remark can be set. The
        // coordinate system is sent only when hasCoordinates is true, while latitude and longitude
        // are copied as they are.
        api.attendanceClockIn(buildSelfClockRequest(remark = remark, location = location))
    }

    /** 下班打卡 */
    suspend fun attendanceClockOut(
        remark: String? = null,
        location: AttendanceLocationSnapshot? = null,
    ): ApiResult<SelfClockResultDto> = safeCall {
        // Uses the same builder as clock-in, so both send the same fields and only the endpoint
        // differs.
        api.attendanceClockOut(buildSelfClockRequest(remark = remark, location = location))
    }

    /** 坐标系仅在定位带有坐标时上报 */
    private fun buildSelfClockRequest(
        remark: String?,
        location: AttendanceLocationSnapshot?,
    ): SelfClockRequest = SelfClockRequest(
        remark = remark,
        latitude = location?.latitude,
        longitude = location?.longitude,
        location_accuracy_m = location?.accuracy,
        location_provider = location?.provider,
        location_coord_system = location?.coordinateSystem.takeIf { location?.hasCoordinates == true },
        wifi_ssid = location?.wifiSsid,
        wifi_bssid = location?.wifiBssid,
        is_mocked_location = location?.isMockLocation,
    )

    /*
     * Wraps the office-task and attendance endpoints of MesApiService in suspend functions that build
     * a request body from plain arguments and run one API call through ApiClientFactory.safeCall,
     * returning its ApiResult. Every method passes the same handleUnauthorized callback to safeCall,
     * so that behaviour is defined in one place. The methods keep no state and can be called in any
     * order.
     */
    /**
     * With no arguments it asks for page 1 with 20 tasks in the "assigned" scope and no status or
     * search filter.
     */
    suspend fun listOfficeTasks(
        scope: String = "assigned",
        status: String? = null,
        query: String? = null,
        page: Int = 1,
        perPage: Int = PAGE_SIZE,
    ): ApiResult<List<OfficeTaskDto>> = ApiClientFactory.safeCall({ handleUnauthorized() }) {
        api.listOfficeTasks(
            scope = scope,
            status = status,
            // A blank search text is sent as no filter.
            query = query?.takeIf { it.isNotBlank() },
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

    // ---- Attendance -------------------------------------------------------
    suspend fun attendanceConfirm(period: String): ApiResult<ConfirmAttendanceResultDto> =
        ApiClientFactory.safeCall({ handleUnauthorized() }) {
            // period is passed through unchanged as the only field of the request.
            api.attendanceConfirm(ConfirmAttendanceRequest(period))
        }

    /*
     * Exposes announcements, to-dos, operation inspections and incoming inspections from the injected
     * MesApiService as suspending calls that return ApiResult. Every method hands its API call to
     * ApiClientFactory.safeCall with handleUnauthorized as the 401 callback, so callers never see the raw
     * response. Recording calls need a caller-supplied idempotency key, which travels both as its own
     * argument and inside the request body.
     */
    /**
     * Each call goes through the shared safe-call wrapper, which turns the raw response
     * into an [ApiResult].
     */
    /**
     * The filter argument is "unread" when unreadOnly is true; when false, null is passed, so no
     * filter value is sent.
     */
    suspend fun listAnnouncements(unreadOnly: Boolean): ApiResult<List<AnnouncementDto>> =
        safeCall { api.announcements(if (unreadOnly) "unread" else null) }

    suspend fun getAnnouncement(announcementId: Long): ApiResult<AnnouncementDto> =
        safeCall { api.getAnnouncement(announcementId) }

    suspend fun markAnnouncementRead(announcementId: Long): ApiResult<MarkReadResultDto> =
        safeCall { api.markAnnouncementRead(announcementId) }

    suspend fun fetchTodos(): ApiResult<TodosDataDto> = safeCall { api.todos() }

    /**
     * Scope defaults to "awaiting". A query of "   " or "" becomes null before the call.
     */
    suspend fun listOperationInspections(
        scope: String = "awaiting",
        query: String? = null,
    ): ApiResult<List<OperationInspectionItemDto>> =
        safeCall {
            // A blank query is sent as no query at all.
            api.listOperationInspections(scope, query?.takeIf { it.isNotBlank() })
        }

    suspend fun getOperationInspection(operationId: Long): ApiResult<OperationInspectionItemDto> =
        safeCall { api.getOperationInspection(operationId) }

    suspend fun recordOperationInspection(
        operationId: Long,
        idempotencyKey: String,
        request: RecordOperationInspectionRequest,
    ): ApiResult<RecordOperationInspectionResultDto> =
        safeCall {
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
        safeCall {
            // A blank query is sent as no query at all.
            api.listIncomingInspections(kind, status, query?.takeIf { it.isNotBlank() })
        }

    suspend fun recordIncomingInspection(
        inspectionId: Long,
        idempotencyKey: String,
        request: RecordIncomingInspectionRequest,
    ): ApiResult<RecordIncomingInspectionResultDto> =
        safeCall {
            // As with operation inspections, the body's idempotencyKey is replaced by the argument
            // so both copies agree.
            api.recordIncomingInspection(inspectionId, idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
        }

    /*
     * Wraps every warehouse endpoint of MesApiService (receipts, issues and stock counts) so that each
     * call runs through ApiClientFactory.safeCall with this repository's handleUnauthorized handler and
     * comes back as an ApiResult instead of a raw response. List calls turn a blank search string into
     * null before sending it. Posting calls wrap lot codes in a PostWarehouseDocumentRequest.
     */
    // ==================== 入庫單 ====================

    suspend fun listWarehouseReceipts(status: String, query: String?): ApiResult<List<WarehouseDocumentDto>> =
        safeCall {
            // A blank search query is sent as no query at all
            api.listWarehouseReceipts(status, query?.ifBlank { null })
        }

    suspend fun postWarehouseReceipt(
        receiptId: Long,
        lotCodes: Map<String, String> = emptyMap(),
    ): ApiResult<PostWarehouseDocumentResultDto> =
        safeCall {
            // lotCodes defaults to an empty map, so a post without lot codes still sends a request
            // object, holding an empty map.
            api.postWarehouseReceipt(receiptId, PostWarehouseDocumentRequest(lotCodes))
        }

    // ==================== 出庫單 ====================

    suspend fun listWarehouseIssues(
        status: String = "pending",
        query: String? = null,
    ): ApiResult<List<WarehouseDocumentDto>> =
        safeCall {
            // Unlike receipts, the status here defaults to "pending", so callers may omit both
            // arguments.
            api.listWarehouseIssues(status, query?.ifBlank { null })
        }

    suspend fun postWarehouseIssue(
        issueId: Long,
        lotCodes: Map<String, String> = emptyMap(),
    ): ApiResult<PostWarehouseDocumentResultDto> =
        safeCall {
            api.postWarehouseIssue(issueId, PostWarehouseDocumentRequest(lotCodes))
        }

    // ==================== 盤點單 ====================

    suspend fun listStockCounts(
        status: String? = null,
        query: String? = null,
    ): ApiResult<List<StockCountDto>> =
        safeCall {
            // The status is nullable and is passed through unchanged, so a null status goes to the
            // service as null.
            api.listStockCounts(status, query?.ifBlank { null })
        }

    suspend fun getStockCount(countId: Long): ApiResult<StockCountDto> =
        safeCall {
            api.getStockCount(countId)
        }

    /**
     * Every stock-count call except listing returns the whole updated StockCountDto, so callers
     * can refresh their state from the reply.
     */
    suspend fun startStockCount(countId: Long): ApiResult<StockCountDto> =
        safeCall {
            api.startStockCount(countId)
        }

    /** 逐行回報點數 */
    suspend fun recordStockCountItem(
        countId: Long,
        itemId: Long,
        countedQty: String,
    ): ApiResult<StockCountDto> =
        safeCall {
            // countedQty stays a String and is passed unparsed inside RecordCountedQtyRequest, so
            // no numeric check happens here.
            api.recordStockCountItem(countId, itemId, RecordCountedQtyRequest(countedQty))
        }

    suspend fun submitStockCount(countId: Long): ApiResult<StockCountDto> =
        safeCall {
            api.submitStockCount(countId)
        }

    /*
     * Turns each MES API request into an ApiResult by running it through ApiClientFactory.safeCall,
     * with handleUnauthorized as its callback. These methods keep no state, so they can be called in
     * any order. Optional search text is normalised before it is sent, and the lot code is trimmed.
     */
    /*
     * Suspend calls that approve stock counts, trace lots, list and approve expense
     * claims, list orders, search the office directory, knowledge base and visitors,
     * each wrapped in a safe API call.
     */
    suspend fun approveStockCount(countId: Long): ApiResult<StockCountDto> {
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.approveStockCount(countId) }
    }

    suspend fun traceLot(code: String): ApiResult<LotTraceResponseDto> {
        // The code is trimmed before the request, so " L-01 " is sent as "L-01"; a code made only
        // of spaces is not turned away here.
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.traceLot(code.trim()) }
    }

    /**
     * Callers that omit scope send "mine"; the value is forwarded unchanged.
     */
    suspend fun listExpenseClaims(scope: String = "mine"): ApiResult<List<ExpenseClaimDto>> {
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.listExpenseClaims(scope) }
    }

    suspend fun approveExpenseClaim(claimId: Long): ApiResult<ExpenseClaimDto> {
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.approveExpenseClaim(claimId) }
    }

    /**
     * filter defaults to "all" and is forwarded exactly as given; only query is normalised.
     */
    suspend fun listPurchaseOrders(filter: String = "all", query: String? = null): ApiResult<List<PurchaseOrderSummaryDto>> {
        // A null, empty or whitespace-only query becomes null, so no search term is sent; "abc "
        // passes through untrimmed, unlike the code in traceLot.
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.listPurchaseOrders(filter, query.takeUnless { it.isNullOrBlank() }) }
    }

    suspend fun listSalesOrders(query: String? = null): ApiResult<List<SalesOrderSummaryDto>> {
        // Same blank-to-null rule as listPurchaseOrders, also used by searchDirectory and
        // listKnowledge.
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.listSalesOrders(query.takeUnless { it.isNullOrBlank() }) }
    }

    suspend fun searchDirectory(query: String? = null): ApiResult<List<OfficeDirectoryItemDto>> {
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.searchDirectory(query.takeUnless { it.isNullOrBlank() }) }
    }

    suspend fun listKnowledge(query: String? = null): ApiResult<List<OfficeKnowledgeItemDto>> {
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.listKnowledge(query.takeUnless { it.isNullOrBlank() }) }
    }

    /**
     * Takes no arguments, so every call makes the identical request.
     */
    suspend fun listVisitors(): ApiResult<List<OfficeVisitorItemDto>> {
        return ApiClientFactory.safeCall({ handleUnauthorized() }) { api.listVisitors() }
    }

    /*
     * Wraps each remote read or message update in a suspend function that returns an ApiResult built
     * by ApiClientFactory.safeCall, with handleUnauthorized passed as a function reference and the API call
     * given as a lambda. The calls keep no state and need no set order.
     */
    // Remote calls for shift handover, project tasks, EHS incidents, energy meters,
    // equipment maintenance, messages, scan resolution and executive briefing.
    // Each call is wrapped by the shared safe-call helper.
    /**
     * A null plantId is passed on unchanged, so callers can leave out the plant.
     */
    suspend fun fetchExecutiveBriefing(plantId: Long? = null): ApiResult<ExecutiveBriefingDto> =
        safeCall { api.executiveBriefing(plantId) }

    suspend fun fetchShiftHandover(): ApiResult<ShiftHandoverDto> = safeCall { api.shiftHandover() }

    /**
     * The default scope is "mine"; the value is forwarded without any check.
     */
    suspend fun listProjectTasks(scope: String = "mine"): ApiResult<List<ProjectWbsTaskDto>> =
        safeCall { api.listProjectTasks(scope) }

    suspend fun listEhsIncidents(): ApiResult<List<EhsIncidentDto>> = safeCall { api.listEhsIncidents() }

    // A blank meter code is sent as no filter.
    suspend fun listEnergyMeters(code: String? = null): ApiResult<List<EnergyMeterDto>> =
        safeCall { api.listEnergyMeters(code?.ifBlank { null }) }

    suspend fun listEquipmentMaintenance(): ApiResult<List<EquipmentMaintenanceDto>> =
        safeCall { api.listEquipmentMaintenance() }

    /**
     * The defaults are filter "all" and page 1, and both go straight to the API, so moving past
     * the first page is the caller's job.
     */
    suspend fun listMessages(filter: String = "all", page: Int = 1): ApiResult<List<MobileMessageDto>> =
        safeCall { api.listMessages(filter, page) }

    suspend fun markMessageRead(notificationId: String): ApiResult<MobileMessageDto> = safeCall { api.markMessageRead(notificationId) }

    /**
     * The map's keys and counts are returned exactly as the server sends them.
     */
    suspend fun markAllMessagesRead(): ApiResult<Map<String, Int>> = safeCall { api.markAllMessagesRead() }

    /**
     * The code is sent as given: unlike listEnergyMeters, a blank code is not turned into null.
     */
    suspend fun resolveScan(code: String): ApiResult<ScanResolveDataDto> = safeCall { api.resolveScan(code) }
}

/**
 * Default page size of the paged list calls: exceptions, office tasks and the three approval lists.
 */
internal const val PAGE_SIZE = 20

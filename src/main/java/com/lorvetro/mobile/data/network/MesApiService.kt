/*
 * Declares the mobile back end's HTTP endpoints as suspend functions, which Retrofit turns into
 * requests at run time. They cover sign-in, shop-floor tasks, quality, warehouse, office and
 * approval flows. Each annotation gives a path relative to the configured base URL, and the
 * parameters fill path segments, query strings, headers and JSON bodies. Nearly every call returns
 * its payload in ApiEnvelope inside Retrofit's Response, so an HTTP error status comes back as an
 * unsuccessful Response rather than an exception, while transport failures are thrown from the
 * suspend call. Reports, inspections and approval submissions also carry a caller-supplied
 * Idempotency-Key header.
 */
package com.lorvetro.mobile.data.network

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
import com.lorvetro.mobile.data.model.MessageResponse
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
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * /api/v1/mobile 移动端接口的 Retrofit 定义。
 */
interface MesApiService {
    /**
     * Sends the credentials as the JSON body and returns LoginData in the envelope. A rejected
     * sign-in arrives as a non-successful Response that the caller must check, not as a thrown
     * exception.
     */
    @POST("api/v1/mobile/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ApiEnvelope<LoginData>>

    /**
     * No parameter names the user, so whose profile comes back depends on how the request itself
     * is authenticated, not on any argument.
     */
    @GET("api/v1/mobile/auth/me")
    suspend fun me(): Response<ApiEnvelope<MobileUserDto>>

    /**
     * Unlike most calls here, the result is read as MessageResponse and not through ApiEnvelope.
     */
    @POST("api/v1/mobile/auth/logout")
    suspend fun logout(): Response<MessageResponse>

    @GET("api/v1/mobile/mes/tasks")
    suspend fun listTasks(
        @Query("status") status: String? = null,
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<TaskDto>>>

    @GET("api/v1/mobile/todos")
    suspend fun todos(): Response<ApiEnvelope<TodosDataDto>>

    @GET("api/v1/mobile/home")
    suspend fun home(): Response<ApiEnvelope<HomeDataDto>>

    /**
     * When plantId is null the plant_id parameter is left out of the URL entirely, so the server
     * chooses which plant the briefing covers.
     */
    @GET("api/v1/mobile/executive/briefing")
    suspend fun executiveBriefing(
        @Query("plant_id") plantId: Long? = null,
    ): Response<ApiEnvelope<ExecutiveBriefingDto>>

    /**
     * dispatchId fills the {dispatch} segment. The start, pause, report and exception calls below
     * address the same dispatch by this id.
     */
    @GET("api/v1/mobile/mes/tasks/{dispatch}")
    suspend fun getTask(@Path("dispatch") dispatchId: Long): Response<ApiEnvelope<TaskDto>>

    /**
     * Carries no Idempotency-Key, so a retried start goes out as an independent request.
     */
    @POST("api/v1/mobile/mes/tasks/{dispatch}/start")
    suspend fun startTask(
        @Path("dispatch") dispatchId: Long,
        @Body request: StartTaskRequest,
    ): Response<ApiEnvelope<StartTaskResultDto>>

    /**
     * Has the same shape as startTask, with PauseTaskRequest as the body and no Idempotency-Key.
     */
    @POST("api/v1/mobile/mes/tasks/{dispatch}/pause")
    suspend fun pauseTask(
        @Path("dispatch") dispatchId: Long,
        @Body request: PauseTaskRequest,
    ): Response<ApiEnvelope<PauseTaskResultDto>>

    /**
     * The caller supplies the Idempotency-Key. A retry of the same production report should reuse
     * its key so the repeat can be recognised as one submission, while a genuinely new report
     * needs a new key.
     */
    @POST("api/v1/mobile/mes/tasks/{dispatch}/reports")
    suspend fun reportProduction(
        @Path("dispatch") dispatchId: Long,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: ReportProductionRequest,
    ): Response<ApiEnvelope<ReportProductionResultDto>>

    /**
     * Uses the same key rule as reportProduction: one key per distinct exception report, reused
     * only when retrying that report.
     */
    @POST("api/v1/mobile/mes/tasks/{dispatch}/exceptions")
    suspend fun reportException(
        @Path("dispatch") dispatchId: Long,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: ReportExceptionRequest,
    ): Response<ApiEnvelope<ReportExceptionResultDto>>

    /**
     * Sends the scanned code as a required query value, which Retrofit URL-encodes. The result is
     * ScanResultDto, unlike resolveScan below, which takes the same parameter under a different
     * path.
     */
    @GET("api/v1/mobile/mes/scan")
    suspend fun scan(
        @Query("code") code: String,
    ): Response<ApiEnvelope<ScanResultDto>>

    /**
     * Resolves a code through the general scan path and returns ScanResolveDataDto. Choose between
     * this call and scan by the result type the caller needs.
     */
    @GET("api/v1/mobile/scan/resolve")
    suspend fun resolveScan(
        @Query("code") code: String,
    ): Response<ApiEnvelope<ScanResolveDataDto>>

    @GET("api/v1/mobile/mes/options")
    suspend fun mesOptions(): Response<ApiEnvelope<MesOptionsDto>>

    /**
     * Defaults send scope=awaiting and page=1, so a bare call requests the first page of that
     * scope. Passing scope = null drops the parameter instead of sending an empty value. There is
     * no per_page here, so the client does not set the page size.
     */
    @GET("api/v1/mobile/mes/inspections")
    suspend fun listOperationInspections(
        @Query("scope") scope: String? = "awaiting",
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
    ): Response<ApiEnvelope<List<OperationInspectionItemDto>>>

    @GET("api/v1/mobile/mes/inspections/{operation}")
    suspend fun getOperationInspection(
        @Path("operation") operationId: Long,
    ): Response<ApiEnvelope<OperationInspectionItemDto>>

    /**
     * The Idempotency-Key keeps its usual rule: reuse it only when resending the same inspection
     * record for this operation.
     */
    @POST("api/v1/mobile/mes/inspections/{operation}/record")
    suspend fun recordOperationInspection(
        @Path("operation") operationId: Long,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: RecordOperationInspectionRequest,
    ): Response<ApiEnvelope<RecordOperationInspectionResultDto>>

    /**
     * Defaults send scope=open, page=1 and per_page=20. For the second page, keep the same filters
     * and pass page = 2. status and q are left out when null.
     */
    @GET("api/v1/mobile/mes/exceptions")
    suspend fun listExceptions(
        @Query("scope") scope: String? = "open",
        @Query("status") status: String? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): Response<ApiEnvelope<List<ProductionExceptionSummaryDto>>>

    @GET("api/v1/mobile/mes/exceptions/{exception}")
    suspend fun getException(
        @Path("exception") exceptionId: Long,
    ): Response<ApiEnvelope<ProductionExceptionSummaryDto>>

    /**
     * Returns the updated ProductionExceptionSummaryDto, the same type getException returns, so
     * the caller can replace its copy directly from this response.
     */
    @POST("api/v1/mobile/mes/exceptions/{exception}/resolve")
    suspend fun resolveException(
        @Path("exception") exceptionId: Long,
        @Body request: ResolveExceptionRequest,
    ): Response<ApiEnvelope<ProductionExceptionSummaryDto>>

    /**
     * Takes no body, only the id in the path, and returns the updated summary just as
     * resolveException does.
     */
    @POST("api/v1/mobile/mes/exceptions/{exception}/cancel")
    suspend fun cancelException(
        @Path("exception") exceptionId: Long,
    ): Response<ApiEnvelope<ProductionExceptionSummaryDto>>

    /**
     * kind is unset by default while status defaults to open. A bare call therefore sends
     * status=open and page=1, with no kind.
     */
    @GET("api/v1/mobile/qms/incoming-inspections")
    suspend fun listIncomingInspections(
        @Query("kind") kind: String? = null,
        @Query("status") status: String? = "open",
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
    ): Response<ApiEnvelope<List<IncomingInspectionDto>>>

    /**
     * Needs an Idempotency-Key like the other inspection record call. Reuse the key only for a
     * retry of the same record.
     */
    @POST("api/v1/mobile/qms/incoming-inspections/{inspection}/record")
    suspend fun recordIncomingInspection(
        @Path("inspection") inspectionId: Long,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: RecordIncomingInspectionRequest,
    ): Response<ApiEnvelope<RecordIncomingInspectionResultDto>>

    @GET("api/v1/mobile/planning/shift-handover")
    suspend fun shiftHandover(): Response<ApiEnvelope<ShiftHandoverDto>>

    /**
     * scope defaults to mine. Pass another value, or null to omit the parameter.
     */
    @GET("api/v1/mobile/finance/expenses")
    suspend fun listExpenseClaims(
        @Query("scope") scope: String? = "mine",
    ): Response<ApiEnvelope<List<ExpenseClaimDto>>>

    /**
     * Sends no body, and returns the claim as ExpenseClaimDto after the call.
     */
    @POST("api/v1/mobile/finance/expenses/{claim}/approve")
    suspend fun approveExpenseClaim(
        @Path("claim") claimId: Long,
    ): Response<ApiEnvelope<ExpenseClaimDto>>

    @GET("api/v1/mobile/projects/tasks")
    suspend fun listProjectTasks(
        @Query("scope") scope: String? = "mine",
    ): Response<ApiEnvelope<List<ProjectWbsTaskDto>>>

    /**
     * filter defaults to all and q to null, so a bare call sends filter=all alone.
     */
    @GET("api/v1/mobile/purchasing/orders")
    suspend fun listPurchaseOrders(
        @Query("filter") filter: String? = "all",
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<PurchaseOrderSummaryDto>>>

    @GET("api/v1/mobile/sales/orders")
    suspend fun listSalesOrders(
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<SalesOrderSummaryDto>>>

    /**
     * Receipts and issues share WarehouseDocumentDto and the pending status default. Screens
     * listing either can use one row type.
     */
    @GET("api/v1/mobile/wms/receipts")
    suspend fun listWarehouseReceipts(
        @Query("status") status: String? = "pending",
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<WarehouseDocumentDto>>>

    @GET("api/v1/mobile/wms/issues")
    suspend fun listWarehouseIssues(
        @Query("status") status: String? = "pending",
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<WarehouseDocumentDto>>>

    /**
     * Posting a receipt and posting an issue share one request and result type, differing only in
     * path. Neither carries an Idempotency-Key.
     */
    @POST("api/v1/mobile/wms/receipts/{receipt}/post")
    suspend fun postWarehouseReceipt(
        @Path("receipt") receiptId: Long,
        @Body request: PostWarehouseDocumentRequest,
    ): Response<ApiEnvelope<PostWarehouseDocumentResultDto>>

    @POST("api/v1/mobile/wms/issues/{issue}/post")
    suspend fun postWarehouseIssue(
        @Path("issue") issueId: Long,
        @Body request: PostWarehouseDocumentRequest,
    ): Response<ApiEnvelope<PostWarehouseDocumentResultDto>>

    /**
     * Unlike the receipt and issue lists, status has no default here, so a bare call sends no
     * filter at all.
     */
    @GET("api/v1/mobile/wms/stock-counts")
    suspend fun listStockCounts(
        @Query("status") status: String? = null,
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<StockCountDto>>>

    @GET("api/v1/mobile/wms/stock-counts/{count}")
    suspend fun getStockCount(
        @Path("count") countId: Long,
    ): Response<ApiEnvelope<StockCountDto>>

    /**
     * start, submit and approve take no body. Each returns the whole StockCountDto, so the caller
     * can refresh the count from the response.
     */
    @POST("api/v1/mobile/wms/stock-counts/{count}/start")
    suspend fun startStockCount(
        @Path("count") countId: Long,
    ): Response<ApiEnvelope<StockCountDto>>

    @POST("api/v1/mobile/wms/stock-counts/{count}/submit")
    suspend fun submitStockCount(
        @Path("count") countId: Long,
    ): Response<ApiEnvelope<StockCountDto>>

    @POST("api/v1/mobile/wms/stock-counts/{count}/approve")
    suspend fun approveStockCount(
        @Path("count") countId: Long,
    ): Response<ApiEnvelope<StockCountDto>>

    /**
     * countId fills {count} and itemId fills {item}. The response is the entire count, not just
     * the one item, so its updated state arrives in one round trip.
     */
    @POST("api/v1/mobile/wms/stock-counts/{count}/items/{item}/count")
    suspend fun recordStockCountItem(
        @Path("count") countId: Long,
        @Path("item") itemId: Long,
        @Body request: RecordCountedQtyRequest,
    ): Response<ApiEnvelope<StockCountDto>>

    /**
     * code is required, so the query parameter is always sent and URL-encoded by Retrofit.
     */
    @GET("api/v1/mobile/wms/lots/trace")
    suspend fun traceLot(
        @Query("code") code: String,
    ): Response<ApiEnvelope<LotTraceResponseDto>>

    /**
     * Takes no filter or paging parameters, so every call requests the same list.
     */
    @GET("api/v1/mobile/equipment/maintenance")
    suspend fun listEquipmentMaintenance(): Response<ApiEnvelope<List<EquipmentMaintenanceDto>>>

    @GET("api/v1/mobile/ehs/incidents")
    suspend fun listEhsIncidents(): Response<ApiEnvelope<List<EhsIncidentDto>>>

    /**
     * code is optional. When null, the parameter is omitted and the list is unfiltered by code.
     */
    @GET("api/v1/mobile/energy/meters")
    suspend fun listEnergyMeters(
        @Query("code") code: String? = null,
    ): Response<ApiEnvelope<List<EnergyMeterDto>>>

    @GET("api/v1/mobile/oa/approvals/meta")
    suspend fun approvalMeta(): Response<ApiEnvelope<ApprovalMetaDto>>

    /**
     * A null query omits q, which requests the directory without a search term.
     */
    @GET("api/v1/mobile/oa/directory")
    suspend fun searchDirectory(
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<OfficeDirectoryItemDto>>>

    @GET("api/v1/mobile/oa/knowledge")
    suspend fun listKnowledge(
        @Query("q") query: String? = null,
    ): Response<ApiEnvelope<List<OfficeKnowledgeItemDto>>>

    @GET("api/v1/mobile/oa/visitors")
    suspend fun listVisitors(): Response<ApiEnvelope<List<OfficeVisitorItemDto>>>

    /**
     * period is optional and omitted when null. Its format is a plain string passed through
     * unchanged.
     */
    @GET("api/v1/mobile/oa/attendance/overview")
    suspend fun attendanceOverview(
        @Query("period") period: String? = null,
    ): Response<ApiEnvelope<AttendanceOverviewDto>>

    /**
     * workDate goes into the path as a String. Retrofit URL-encodes path values by default, so a
     * character such as a slash is escaped rather than adding a path segment.
     */
    @GET("api/v1/mobile/oa/attendance/days/{workDate}")
    suspend fun attendanceDay(
        @Path("workDate") workDate: String,
    ): Response<ApiEnvelope<AttendanceDayDto>>

    /**
     * Clock-in and clock-out share SelfClockRequest and SelfClockResultDto and differ only in
     * path, so the wrong one would still type-check.
     */
    @POST("api/v1/mobile/oa/attendance/clock-in")
    suspend fun attendanceClockIn(
        @Body request: SelfClockRequest,
    ): Response<ApiEnvelope<SelfClockResultDto>>

    @POST("api/v1/mobile/oa/attendance/clock-out")
    suspend fun attendanceClockOut(
        @Body request: SelfClockRequest,
    ): Response<ApiEnvelope<SelfClockResultDto>>

    @POST("api/v1/mobile/oa/attendance/confirm")
    suspend fun attendanceConfirm(
        @Body request: ConfirmAttendanceRequest,
    ): Response<ApiEnvelope<ConfirmAttendanceResultDto>>

    /**
     * Defaults send scope=assigned, page=1 and per_page=20. status and q are added only when
     * non-null.
     */
    @GET("api/v1/mobile/oa/tasks")
    suspend fun listOfficeTasks(
        @Query("scope") scope: String? = "assigned",
        @Query("status") status: String? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): Response<ApiEnvelope<List<OfficeTaskDto>>>

    @GET("api/v1/mobile/oa/tasks/{task}")
    suspend fun getOfficeTask(
        @Path("task") taskId: Long,
    ): Response<ApiEnvelope<OfficeTaskDto>>

    /**
     * Every office task action below returns the full OfficeTaskDto. After accepting, updating,
     * submitting, rejecting or commenting, the caller can show the task from the response.
     */
    @POST("api/v1/mobile/oa/tasks/{task}/accept")
    suspend fun acceptOfficeTask(
        @Path("task") taskId: Long,
        @Body request: OfficeTaskNoteRequest,
    ): Response<ApiEnvelope<OfficeTaskDto>>

    @POST("api/v1/mobile/oa/tasks/{task}/progress")
    suspend fun updateOfficeTaskProgress(
        @Path("task") taskId: Long,
        @Body request: UpdateOfficeTaskProgressRequest,
    ): Response<ApiEnvelope<OfficeTaskDto>>

    /**
     * Shares OfficeTaskNoteRequest with acceptOfficeTask. Only the path tells the server which
     * transition is requested.
     */
    @POST("api/v1/mobile/oa/tasks/{task}/submit-acceptance")
    suspend fun submitOfficeTaskAcceptance(
        @Path("task") taskId: Long,
        @Body request: OfficeTaskNoteRequest,
    ): Response<ApiEnvelope<OfficeTaskDto>>

    /**
     * Rejecting takes its own RejectOfficeTaskRequest rather than the shared note request.
     */
    @POST("api/v1/mobile/oa/tasks/{task}/reject-acceptance")
    suspend fun rejectOfficeTaskAcceptance(
        @Path("task") taskId: Long,
        @Body request: RejectOfficeTaskRequest,
    ): Response<ApiEnvelope<OfficeTaskDto>>

    @POST("api/v1/mobile/oa/tasks/{task}/comments")
    suspend fun addOfficeTaskComment(
        @Path("task") taskId: Long,
        @Body request: AddOfficeTaskCommentRequest,
    ): Response<ApiEnvelope<OfficeTaskDto>>

    /**
     * Uses a limit of 30 instead of page-based paging. filter is omitted when null.
     */
    @GET("api/v1/mobile/oa/announcements")
    suspend fun announcements(
        @Query("filter") filter: String? = null,
        @Query("limit") limit: Int = 30,
    ): Response<ApiEnvelope<List<AnnouncementDto>>>

    @GET("api/v1/mobile/oa/announcements/{announcement}")
    suspend fun getAnnouncement(
        @Path("announcement") announcementId: Long,
    ): Response<ApiEnvelope<AnnouncementDto>>

    /**
     * Returns MarkReadResultDto rather than the announcement, so a caller that needs the updated
     * item must fetch it again.
     */
    @POST("api/v1/mobile/oa/announcements/{announcement}/read")
    suspend fun markAnnouncementRead(
        @Path("announcement") announcementId: Long,
    ): Response<ApiEnvelope<MarkReadResultDto>>

    /**
     * The inbox, handled and submitted lists share page=1 and per_page=20 defaults. Only submitted
     * also accepts a status filter.
     */
    @GET("api/v1/mobile/oa/approvals/inbox")
    suspend fun approvalInbox(
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): Response<ApiEnvelope<List<ApprovalDto>>>

    @GET("api/v1/mobile/oa/approvals/handled")
    suspend fun approvalHandled(
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): Response<ApiEnvelope<List<ApprovalDto>>>

    @GET("api/v1/mobile/oa/approvals/submitted")
    suspend fun approvalSubmitted(
        @Query("status") status: String? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): Response<ApiEnvelope<List<ApprovalDto>>>

    @GET("api/v1/mobile/oa/approvals/{approval}")
    suspend fun getApproval(
        @Path("approval") approvalId: Long,
    ): Response<ApiEnvelope<ApprovalDto>>

    /**
     * Posts to the collection path with no id. The Idempotency-Key is the only thing linking a
     * retry to the first attempt, so reuse it when resending the same submission.
     */
    @POST("api/v1/mobile/oa/approvals")
    suspend fun submitApproval(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: SubmitApprovalRequest,
    ): Response<ApiEnvelope<SubmitApprovalResultDto>>

    /**
     * Lists who the approval can be handed to. A chosen candidate goes into the
     * TransferApprovalRequest body of transferApproval.
     */
    @GET("api/v1/mobile/oa/approvals/{approval}/transfer-candidates")
    suspend fun approvalTransferCandidates(
        @Path("approval") approvalId: Long,
    ): Response<ApiEnvelope<List<TransferCandidateDto>>>

    /**
     * Each decision needs an Idempotency-Key. Resending the same decision should reuse its key.
     */
    @POST("api/v1/mobile/oa/approvals/{approval}/decide")
    suspend fun decideApproval(
        @Path("approval") approvalId: Long,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: DecideApprovalRequest,
    ): Response<ApiEnvelope<DecideApprovalResultDto>>

    /**
     * Withdrawing returns DecideApprovalResultDto, the same result type as deciding, so both can
     * be handled by one path.
     */
    @POST("api/v1/mobile/oa/approvals/{approval}/withdraw")
    suspend fun withdrawApproval(
        @Path("approval") approvalId: Long,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: WithdrawApprovalRequest,
    ): Response<ApiEnvelope<DecideApprovalResultDto>>

    /**
     * Unlike decide and withdraw, the transfer carries no Idempotency-Key.
     */
    @POST("api/v1/mobile/oa/approvals/{approval}/transfer")
    suspend fun transferApproval(
        @Path("approval") approvalId: Long,
        @Body request: TransferApprovalRequest,
    ): Response<ApiEnvelope<TransferApprovalResultDto>>

    /**
     * Defaults send filter=all and page=1. There is no per_page, so the server sets the page size.
     */
    @GET("api/v1/mobile/messages")
    suspend fun listMessages(
        @Query("filter") filter: String? = "all",
        @Query("page") page: Int = 1,
    ): Response<ApiEnvelope<List<MobileMessageDto>>>

    /**
     * The message id is a String here, unlike the Long ids used by every other path parameter.
     */
    @POST("api/v1/mobile/messages/{id}/read")
    suspend fun markMessageRead(
        @Path("id") notificationId: String,
    ): Response<ApiEnvelope<MobileMessageDto>>

    /**
     * Returns a map from string keys to integers rather than a DTO. The keys are whatever the
     * server puts in the envelope's data.
     */
    @POST("api/v1/mobile/messages/read-all")
    suspend fun markAllMessagesRead(): Response<ApiEnvelope<Map<String, Int>>>
}

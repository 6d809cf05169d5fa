/*
 * Wraps the remote approval and attendance endpoints as suspend calls, each routed through
 * ApiClientFactory.safeCall with onApiError so it returns an ApiResult. Approval submit, decide
 * and withdraw take one idempotency key and send it both as its own argument and inside the
 * request body, so the two always match. Clock-in and clock-out share one builder that turns an
 * optional location snapshot into nullable request fields. The only state the methods share is the
 * injected service, so they need no particular call order.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.AttendanceDayDto
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.model.DecideApprovalResultDto
import com.lorvetro.mobile.data.model.SelfClockRequest
import com.lorvetro.mobile.data.model.SelfClockResultDto
import com.lorvetro.mobile.data.model.SubmitApprovalRequest
import com.lorvetro.mobile.data.model.SubmitApprovalResultDto
import com.lorvetro.mobile.data.model.TransferApprovalRequest
import com.lorvetro.mobile.data.model.TransferApprovalResultDto
import com.lorvetro.mobile.data.model.WithdrawApprovalRequest
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService
import com.lorvetro.mobile.location.AttendanceLocationSnapshot

/**
 * The service defaults to ApiClientFactory.apiService, and any other MesApiService can be passed
 * in instead.
 */
class MesRepository(
    private val api: MesApiService = ApiClientFactory.apiService,
) {
    /** 审批提交；idempotencyKey 同时写入 header 与 request 体 */
    suspend fun submitApproval(
        idempotencyKey: String,
        request: SubmitApprovalRequest,
    ): ApiResult<SubmitApprovalResultDto> = ApiClientFactory.safeCall(::onApiError) {
        // The copy overwrites any key already in the request, so a request built with key "a" but
        // called with "b" sends "b" in both places.
        api.submitApproval(idempotencyKey, request.copy(idempotencyKey = idempotencyKey))
    }

    /** 审批决策；idempotencyKey 同时写入 header 与 request 体 */
    suspend fun decideApproval(
        approvalId: Long,
        idempotencyKey: String,
        request: DecideApprovalRequest,
    ): ApiResult<DecideApprovalResultDto> = ApiClientFactory.safeCall(::onApiError) {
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
    ): ApiResult<DecideApprovalResultDto> = ApiClientFactory.safeCall(::onApiError) {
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
    ): ApiResult<TransferApprovalResultDto> = ApiClientFactory.safeCall(::onApiError) {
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
    ): ApiResult<AttendanceOverviewDto> = ApiClientFactory.safeCall(::onApiError) {
        // A null period is handed to the service as null.
        api.attendanceOverview(period)
    }

    /** 指定日期考勤结果 */
    suspend fun fetchAttendanceDay(
        workDate: String,
    ): ApiResult<AttendanceDayDto> = ApiClientFactory.safeCall(::onApiError) {
        api.attendanceDay(workDate)
    }

    /** 上班打卡 */
    suspend fun attendanceClockIn(
        remark: String? = null,
        location: AttendanceLocationSnapshot? = null,
    ): ApiResult<SelfClockResultDto> = ApiClientFactory.safeCall(::onApiError) {
        // With a null location every location field is null and only remark can be set. The
        // coordinate system is sent only when hasCoordinates is true, while latitude and longitude
        // are copied as they are.
        api.attendanceClockIn(buildSelfClockRequest(remark = remark, location = location))
    }

    /** 下班打卡 */
    suspend fun attendanceClockOut(
        remark: String? = null,
        location: AttendanceLocationSnapshot? = null,
    ): ApiResult<SelfClockResultDto> = ApiClientFactory.safeCall(::onApiError) {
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

}

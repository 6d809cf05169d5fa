package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 나의 근무 현황 조회 응답.
 */
@Serializable
data class MyWorkLogDto(
    /** 근무 중 여부 */
    @SerialName("is_working") val isWorking: Boolean = false,
    /** 근무 기록 PK. */
    @SerialName("work_log_id") val workLogId: Long? = null,
    /** 근무 시작 일시. */
    @SerialName("started_at") val startedAt: String? = null,
    /** 근무 경과 시간 (분). */
    @SerialName("elapsed_minutes") val elapsedMinutes: Int = 0,
    /** 현재 배정된 설비 ID. */
    @SerialName("equipment_id") val equipmentId: Long? = null,
    /** 현재 배정된 설비명. */
    @SerialName("equipment_name") val equipmentName: String? = null,
)

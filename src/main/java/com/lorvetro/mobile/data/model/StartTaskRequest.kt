package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 开始任务请求：可选的机台 ID。 */
@Serializable
data class StartTaskRequest(
    @SerialName("equipment_id") val equipmentId: Long? = null,
)

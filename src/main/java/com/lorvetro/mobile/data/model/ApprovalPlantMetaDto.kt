package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * plant 元数据 —— 不含授权字段。
 */
@Serializable
data class ApprovalPlantMetaDto(
    val id: Long,
    val code: String = "",
    val name: String,
    val timezone: String = "Asia/Shanghai",
    @SerialName("enabled_kinds") val enabledKinds: List<ApprovalKindOptionDto> = emptyList(),
)

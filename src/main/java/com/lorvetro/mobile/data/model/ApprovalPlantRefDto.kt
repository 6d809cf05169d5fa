package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * 厂区引用 —— 不含 capabilities / approval_*_by_code 等权限字段。
 */
@Serializable
data class ApprovalPlantRefDto(
    val id: Long,
    val name: String,
    val timezone: String = "Asia/Shanghai",
)

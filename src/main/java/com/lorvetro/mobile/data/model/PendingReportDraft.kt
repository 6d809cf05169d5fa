package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * 本地报工草稿。
 */
@Serializable
data class PendingReportDraft(
    val dispatchId: Long,
    val idempotencyKey: String,
    val goodQty: String,
    val scrapQty: String = "0",
    val reworkQty: String = "0",
    val completeTask: Boolean = false,
    val defectReasonId: Long? = null,
    val defects: List<DefectInputDto> = emptyList(),
    val remark: String = "",
    // 调度单上下文
    val workOrderNo: String = "",
    val dispatchDocNo: String = "",
    val operationName: String = "",
    val lastError: String? = null,
    val status: String = "pending",
    val updatedAt: String = "",
)

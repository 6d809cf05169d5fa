/*
 * Decoded result of reporting a production exception: its summary and the related task.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing idempotent_replay key decodes as false.
 */
@Serializable
data class ReportExceptionResultDto(
    @SerialName("idempotent_replay") val idempotentReplay: Boolean = false,
    val exception: ProductionExceptionSummaryDto,
    val task: TaskDto,
)

/*
 * Pairs a production report summary with its task, and idempotent_replay defaults to false when
 * the JSON leaves it out.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportProductionResultDto(
    @SerialName("idempotent_replay") val idempotentReplay: Boolean = false,
    val report: ProductionReportSummaryDto,
    val task: TaskDto
)

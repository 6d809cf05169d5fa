/*
 * Carries the decoded reply to recording an operation inspection.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing idempotent_replay key decodes as false, while operation is required.
 */
@Serializable
data class RecordOperationInspectionResultDto(
    @SerialName("idempotent_replay")
    val idempotentReplay: Boolean = false,
    val operation: OperationInspectionItemDto,
)

package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * Task paused + which exception (if any) was attached to it.
 */
@Serializable
data class PauseTaskResultDto(
    val task: TaskDto,
    val exception: ProductionExceptionSummaryDto? = null,
)

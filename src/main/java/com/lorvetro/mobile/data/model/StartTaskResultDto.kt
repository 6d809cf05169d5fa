/*
 * Wraps a single TaskDto in a kotlinx-serializable result object.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * task has no default, so decoding fails if it is missing.
 */
@Serializable
data class StartTaskResultDto(
    val task: TaskDto,
)

/*
 * Serializable work-team summary with a required id.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * A missing code or name decodes to an empty string.
 */
@Serializable
data class WorkTeamSummaryDto(
    val id: Long,
    val code: String = "",
    val name: String = ""
)

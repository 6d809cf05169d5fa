/*
 * Carries one cockpit metric decoded from JSON by kotlinx.serialization.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON fields decode as empty text, zero, null, or status ok.
 */
@Serializable
data class ExecutiveCockpitMetricDto(
    val key: String = "",
    val domain: String = "",
    val label: String = "",
    val status: String = "ok",
    val value: String? = null,
    val formula: String = "",
    @SerialName("drill_down_count")
    val drillDownCount: Int = 0
)

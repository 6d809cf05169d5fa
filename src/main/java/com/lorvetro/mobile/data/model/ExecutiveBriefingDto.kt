/*
 * Serializable briefing payload that maps snake_case JSON keys onto camelCase properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty strings or empty lists.
 */
@Serializable
data class ExecutiveBriefingDto(
    @SerialName("as_of") val asOf: String = "",
    @SerialName("from_date") val fromDate: String = "",
    @SerialName("to_date") val toDate: String = "",
    val cards: List<ExecutiveCardDto> = emptyList(),
    @SerialName("cockpit_metrics") val cockpitMetrics: List<ExecutiveCockpitMetricDto> = emptyList()
)

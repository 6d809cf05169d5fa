/*
 * Carries one EhsIncident record decoded with kotlinx.serialization, mapping the snake_case keys
 * doc_no and incident_type.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs id, doc_no and title; absent incident_type, severity or status become empty
 * strings.
 */
@Serializable
data class EhsIncidentDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    @SerialName("incident_type") val incidentType: String = "",
    val severity: String = "",
    val title: String,
    val status: String = "",
)

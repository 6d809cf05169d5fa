/*
 * Serializable visitor record that maps snake_case JSON keys to properties; every field except id,
 * docNo and visitorName falls back to a default when absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfficeVisitorItemDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    @SerialName("visitor_name") val visitorName: String,
    @SerialName("visitor_company") val visitorCompany: String? = null,
    val purpose: String = "",
    val status: String = "",
    @SerialName("can_check_in") val canCheckIn: Boolean = false,
    @SerialName("can_check_out") val canCheckOut: Boolean = false,
)

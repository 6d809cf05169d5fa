/*
 * Carries one drill-down entry decoded from JSON.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields default to id zero and empty text.
 */
@Serializable
data class ExecutiveDrillDownItemDto(
    val id: Long = 0,
    @SerialName("doc_no")
    val docNo: String = "",
    val subtitle: String = ""
)

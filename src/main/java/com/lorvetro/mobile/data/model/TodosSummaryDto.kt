/*
 * How many to-dos there are, and how many of them are urgent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodosSummaryDto(
    val total: Int = 0,
    @SerialName("urgent_total") val urgentTotal: Int = 0,
)

/*
 * Maps four snake_case boolean flags to and from JSON, and any flag missing from the payload
 * decodes as false.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StockCountPermissionsDto(
    @SerialName("can_start") val canStart: Boolean = false,
    @SerialName("can_count") val canCount: Boolean = false,
    @SerialName("can_submit") val canSubmit: Boolean = false,
    @SerialName("can_approve") val canApprove: Boolean = false,
)

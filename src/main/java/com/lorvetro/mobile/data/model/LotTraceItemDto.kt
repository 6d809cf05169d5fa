/*
 * Decodes one traced lot and its nested LotMovementDto movements from JSON.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and code must be present; other absent keys decode as empty values.
 */
@Serializable
data class LotTraceItemDto(
    val id: Long,
    val code: String,
    @SerialName("product_display_name") val productDisplayName: String = "",
    @SerialName("unit_name") val unitName: String = "",
    @SerialName("received_on") val receivedOn: String = "",
    val movements: List<LotMovementDto> = emptyList(),
)

/*
 * Models one card as kotlinx.serialization decodes it, with two snake_case JSON keys mapped to
 * camelCase properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes: status becomes "ok",
 * authorized true, and drill-down items an empty list.
 */
@Serializable
data class ExecutiveCardDto(
    val key: String = "",
    val domain: String = "",
    val label: String = "",
    val value: String? = null,
    val unit: String? = null,
    val status: String = "ok",
    val authorized: Boolean = true,
    @SerialName("drill_down_route") val drillDownRoute: String? = null,
    @SerialName("drill_down_items") val drillDownItems: List<ExecutiveDrillDownItemDto> = emptyList(),
)

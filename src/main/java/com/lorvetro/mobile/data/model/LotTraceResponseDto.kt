/*
 * Holds a trace lookup reply; every field has a default, so missing keys give found false and no
 * lots.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LotTraceResponseDto(
    val code: String = "",
    val found: Boolean = false,
    val message: String? = null,
    val lots: List<LotTraceItemDto> = emptyList(),
)

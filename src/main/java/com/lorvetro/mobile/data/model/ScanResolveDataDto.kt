/*
 * Wraps a scan lookup result; missing fields decode as not_found with no matches.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScanResolveDataDto(
    val status: String = "not_found",
    val message: String = "",
    val matches: List<ScanMatchDto> = emptyList()
)

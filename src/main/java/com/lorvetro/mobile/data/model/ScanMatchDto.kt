/*
 * Describes one scan match decoded from JSON, mapping snake_case keys to properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScanMatchDto(
    val kind: String = "",
    @SerialName("kind_label") val kindLabel: String = "",
    val id: Long = 0,
    val code: String = "",
    val title: String = "",
    val status: String = "",
    val warning: String? = null,
    @SerialName("mobile_route") val mobileRoute: String = "todos"
)

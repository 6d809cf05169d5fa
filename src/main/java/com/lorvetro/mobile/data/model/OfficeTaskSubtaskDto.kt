/*
 * Serializable subtask entry: a title plus a done flag that reads as false when omitted.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTaskSubtaskDto(
    val title: String,
    val done: Boolean = false,
)

/*
 * Serializable payload of a required reason with optional note and exception fields, mapping
 * snake_case JSON keys to camelCase properties.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields become null, or false for reportException.
 */
@Serializable
data class PauseTaskRequest(
    val reason: String,
    val note: String? = null,
    @SerialName("report_exception") val reportException: Boolean = false,
    @SerialName("exception_type") val exceptionType: String? = null,
    @SerialName("exception_description") val exceptionDescription: String? = null,
    @SerialName("exception_idempotency_key") val exceptionIdempotencyKey: String? = null,
)

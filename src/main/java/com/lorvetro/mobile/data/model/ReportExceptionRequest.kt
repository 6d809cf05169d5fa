/*
 * Request body for reporting an exception by its type and description.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * idempotencyKey maps to idempotency_key and defaults to null when not given.
 */
@Serializable
data class ReportExceptionRequest(
    val type: String,
    val description: String,
    @SerialName("idempotency_key")
    val idempotencyKey: String? = null,
)

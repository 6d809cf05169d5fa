/*
 * Serializable record of a pending exception report tied to a dispatch, with defaulted context,
 * error and status fields.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any defaulted field missing from the input takes its default value.
 */
@Serializable
data class PendingExceptionDraft(
    val dispatchId: Long,
    val idempotencyKey: String,
    val type: String,
    val description: String,
    val workOrderNo: String = "",
    val dispatchDocNo: String = "",
    val operationName: String = "",
    val lastError: String? = null,
    val status: String = "pending",
    val updatedAt: String = "",
)

/*
 * Holds one attendance exception for the home screen, decoded from JSON with
 * kotlinx.serialization, with optional approval and correction-prefill details.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first five fields are required, so decoding fails if one is missing. The nullable fields
 * default to null, so their keys may be left out.
 */
@Serializable
data class HomeAttendanceExceptionDto(
    val id: Long,
    @SerialName("work_date") val workDate: String,
    @SerialName("exception_type") val exceptionType: String,
    @SerialName("exception_type_label") val exceptionTypeLabel: String,
    val status: String,
    val detail: String? = null,
    @SerialName("approval_request_id") val approvalRequestId: Long? = null,
    @SerialName("approval_doc_no") val approvalDocNo: String? = null,
    @SerialName("correction_prefill") val correctionPrefill: CorrectionPrefillDto? = null,
)

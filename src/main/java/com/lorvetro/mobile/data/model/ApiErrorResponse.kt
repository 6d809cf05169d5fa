/*
 * The body of a failed request: a message, an error code, field validation messages and, on a
 * conflict, the approval as it now stands.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val message: String? = null,
    val code: String? = null,
    val errors: Map<String, List<String>>? = null,
    val data: ConflictApprovalWrapper? = null,
)

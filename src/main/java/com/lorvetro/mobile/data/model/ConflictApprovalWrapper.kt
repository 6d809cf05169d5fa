/*
 * Wraps an optional approval, which decodes to null when the response has no approval key.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConflictApprovalWrapper(
    val approval: ApprovalDto? = null
)

/*
 * Request body carrying the reason text for rejecting an office task.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RejectOfficeTaskRequest(
    val reason: String,
)

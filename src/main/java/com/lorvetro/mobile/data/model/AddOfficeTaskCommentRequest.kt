/*
 * Serializable payload with a single field, body, holding the comment text.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AddOfficeTaskCommentRequest(
    val body: String
)

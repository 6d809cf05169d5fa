/*
 * Serializable request body carrying an integer progress and an optional note.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOfficeTaskProgressRequest(
    val progress: Int,
    val note: String? = null
)

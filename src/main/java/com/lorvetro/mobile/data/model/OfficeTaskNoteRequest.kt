/*
 * Serializable request body holding one optional note, which defaults to null.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTaskNoteRequest(
    val note: String? = null,
)

package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reference to a source document — `type` and `id`/`no` point at another document.
 *
 * `typeLabel` is the label the server sends as `type_label`, or an empty string without one.
 * `id`/`no` are nullable, as either one may come alone.
 */
@Serializable
data class DocumentSourceRefDto(
    val type: String,
    @SerialName("type_label")
    val typeLabel: String = "",
    val id: Long? = null,
    val no: String? = null,
)

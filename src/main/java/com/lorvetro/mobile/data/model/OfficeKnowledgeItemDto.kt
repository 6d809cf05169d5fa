/*
 * Describes one knowledge document decoded from JSON with kotlinx.serialization.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing version key becomes "1", and missing effective_from or content keys become null.
 */
@Serializable
data class OfficeKnowledgeItemDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val title: String,
    val version: String = "1",
    @SerialName("effective_from") val effectiveFrom: String? = null,
    val content: String? = null,
)

/*
 * Deserialized result of posting a warehouse document; `idempotentReplay` defaults to false when
 * the JSON omits `idempotent_replay`.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostWarehouseDocumentResultDto(
    @SerialName("idempotent_replay")
    val idempotentReplay: Boolean = false,
    val document: WarehouseDocumentDto,
)

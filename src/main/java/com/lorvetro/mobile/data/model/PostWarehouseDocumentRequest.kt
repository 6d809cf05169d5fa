/*
 * Serializes a string-to-string map as the lot_codes JSON object, empty unless one is given.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostWarehouseDocumentRequest(
    @SerialName("lot_codes")
    val lotCodes: Map<String, String> = emptyMap(),
)

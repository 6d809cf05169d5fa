package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body that records the actually counted quantity: RecordCountedQtyRequest{counted_qty}.
 * `counted_qty` must be present in the JSON but may be null.
 */
@Serializable
data class RecordCountedQtyRequest(
    @SerialName("counted_qty") val countedQty: String?,
)

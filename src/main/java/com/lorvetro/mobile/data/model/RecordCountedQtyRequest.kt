package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body ghi nhận số lượng kiểm đếm thực tế: RecordCountedQtyRequest{counted_qty}.
 * `counted_qty` bắt buộc có mặt trong JSON nhưng được phép null.
 */
@Serializable
data class RecordCountedQtyRequest(
    @SerialName("counted_qty") val countedQty: String?,
)

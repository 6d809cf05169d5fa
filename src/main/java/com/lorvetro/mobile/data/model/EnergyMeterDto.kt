package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A meter attached to a metering point.
 */
@Serializable
data class EnergyMeterDto(
    /** The meter's id. */
    val id: Long,
    @SerialName("serial_number") val serialNumber: String,
    @SerialName("point_code") val pointCode: String? = null,
    @SerialName("point_name") val pointName: String? = null,
    /** Name of the metered medium. */
    @SerialName("medium_name") val mediumName: String? = null,
    /** Unit of the readings. */
    val unit: String = "",
    /** Whether readings may be entered for this meter. */
    @SerialName("can_submit_reading") val canSubmitReading: Boolean = false,
)

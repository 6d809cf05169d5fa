package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Счётчик, привязанный к точке учёта.
 */
@Serializable
data class EnergyMeterDto(
    /** Идентификатор счётчика. */
    val id: Long,
    @SerialName("serial_number") val serialNumber: String,
    @SerialName("point_code") val pointCode: String? = null,
    @SerialName("point_name") val pointName: String? = null,
    /** Название среды учёта. */
    @SerialName("medium_name") val mediumName: String? = null,
    /** Единица измерения показаний. */
    val unit: String = "",
    /** Можно ли вводить показания по этому счётчику. */
    @SerialName("can_submit_reading") val canSubmitReading: Boolean = false,
)

/*
 * What a shift hands on: paused dispatches, operations awaiting inspection and open exceptions.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShiftHandoverDto(
    @SerialName("paused_dispatches") val pausedDispatches: List<ShiftHandoverItemDto> = emptyList(),
    @SerialName("awaiting_inspections") val awaitingInspections: List<ShiftHandoverItemDto> = emptyList(),
    @SerialName("open_exceptions") val openExceptions: List<ShiftHandoverItemDto> = emptyList(),
)

/*
 * Holds approval metadata decoded with kotlinx.serialization: submit and decide permissions, an
 * optional default plant, and the plant, leave-type and leave-balance lists.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode to false permissions, a null
 * default plant and empty lists instead of failing.
 */
@Serializable
data class ApprovalMetaDto(
    @SerialName("can_submit") val canSubmit: Boolean = false,
    @SerialName("can_decide") val canDecide: Boolean = false,
    @SerialName("default_plant_id") val defaultPlantId: Long? = null,
    val plants: List<ApprovalPlantMetaDto> = emptyList(),
    @SerialName("leave_types") val leaveTypes: List<OptionItemDto> = emptyList(),
    @SerialName("leave_balances") val leaveBalances: List<LeaveBalanceDto> = emptyList(),
)

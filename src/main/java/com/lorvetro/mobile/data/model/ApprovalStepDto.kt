/*
 * Holds one numbered, labelled step with its mode, state and approver names, decoded from
 * serialized data.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing mode, state or approver_names keys decode to their defaults, while index and label must
 * be present.
 */
@Serializable
data class ApprovalStepDto(
    val index: Int,
    val label: String,
    val mode: String = "single",
    val state: String = "upcoming",
    @SerialName("approver_names") val approverNames: List<String> = emptyList(),
)

/*
 * Decision result carrying the ApprovalDto plus an idempotent_replay flag that defaults to false
 * when the key is absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DecideApprovalResultDto(
    @SerialName("idempotent_replay") val idempotentReplay: Boolean = false,
    val approval: ApprovalDto,
)

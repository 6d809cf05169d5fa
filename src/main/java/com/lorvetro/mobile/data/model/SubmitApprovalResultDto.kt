/*
 * Decoding requires an approval object, while a missing idempotent_replay key decodes as false.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubmitApprovalResultDto(
    @SerialName("idempotent_replay") val idempotentReplay: Boolean = false,
    val approval: ApprovalDto,
)

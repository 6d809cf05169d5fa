/*
 * Response wrapper whose JSON object carries the resulting approval under the key approval.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TransferApprovalResultDto(
    val approval: ApprovalDto
)

/*
 * Pairs an approval kind with its label; decoding requires both keys.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalKindOptionDto(val kind: String, val label: String)

/*
 * Holds a recorded incoming inspection decoded from JSON.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing idempotent_replay field decodes as false.
 */
@Serializable
data class RecordIncomingInspectionResultDto(
    @SerialName("idempotent_replay") val idempotentReplay: Boolean = false,
    val inspection: IncomingInspectionDto,
)

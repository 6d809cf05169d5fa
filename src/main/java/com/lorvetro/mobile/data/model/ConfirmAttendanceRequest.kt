package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * Pedido de confirmação de presença para um período.
 */
@Serializable
data class ConfirmAttendanceRequest(
    val period: String,
)

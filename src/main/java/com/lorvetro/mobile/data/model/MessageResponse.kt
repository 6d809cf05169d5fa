/*
 * A reply that carries only a message, such as the one to a logout.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val message: String? = null,
)

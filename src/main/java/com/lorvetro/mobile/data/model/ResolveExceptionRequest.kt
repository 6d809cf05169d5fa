/*
 * Serializes the resolution text as the only JSON field of a request that resolves an exception.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResolveExceptionRequest(
    val resolution: String,
)

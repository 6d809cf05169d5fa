/*
 * The envelope every MES endpoint answers with: the payload, an optional message and paging meta.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val data: T,
    val message: String? = null,
    val meta: ApiMeta? = null,
)

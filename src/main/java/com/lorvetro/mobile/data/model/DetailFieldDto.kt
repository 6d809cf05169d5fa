package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/** `{ label, value }` 형태의 이름/값 쌍. */
@Serializable
data class DetailFieldDto(val label: String, val value: String)

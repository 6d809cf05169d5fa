package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

/** A name/value pair of the form `{ label, value }`. */
@Serializable
data class DetailFieldDto(val label: String, val value: String)

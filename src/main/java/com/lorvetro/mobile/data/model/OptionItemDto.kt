/*
 * Serializable value and label pair; JSON keys match the property names.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OptionItemDto(val value: String, val label: String)

/*
 * Serializable pair of home sections; each one is null when absent from input.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeSectionsDto(
    val manufacturing: HomeManufacturingSectionDto? = null,
    val office: HomeOfficeSectionDto? = null,
)

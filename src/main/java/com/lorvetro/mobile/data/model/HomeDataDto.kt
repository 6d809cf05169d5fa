/*
 * Decodes the home payload: a user is required, while server_time and sections fall back to
 * defaults when absent.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeDataDto(
    @SerialName("server_time")
    val serverTime: String? = null,
    val user: MobileUserDto,
    val sections: HomeSectionsDto = HomeSectionsDto()
)

/*
 * A successful sign-in: the bearer token and the signed-in user.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val token: String,
    val user: MobileUserDto,
)

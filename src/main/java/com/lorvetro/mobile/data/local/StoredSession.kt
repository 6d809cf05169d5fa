/*
 * Pairs the auth token with the signed-in user as one session value.
 */
package com.lorvetro.mobile.data.local

import com.lorvetro.mobile.data.model.MobileUserDto

data class StoredSession(
    val token: String,
    val user: MobileUserDto
)

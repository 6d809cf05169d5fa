/*
 * Sign-in body: the user's identifier and password, and a name for this device.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
)

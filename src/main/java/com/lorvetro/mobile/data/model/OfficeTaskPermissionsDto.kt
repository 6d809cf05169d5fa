/*
 * Serializable set of office task action flags, read from the snake_case JSON keys mapped by
 * SerialName.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag defaults to false, so a key missing from the JSON decodes as false.
 */
@Serializable
data class OfficeTaskPermissionsDto(
    @SerialName("can_update_progress") val canUpdateProgress: Boolean = false,
    @SerialName("can_submit_acceptance") val canSubmitAcceptance: Boolean = false,
    @SerialName("can_accept") val canAccept: Boolean = false,
    @SerialName("can_reject") val canReject: Boolean = false,
    @SerialName("can_comment") val canComment: Boolean = false,
)

/*
 * The work center of a task, by display name and the workshop it belongs to.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkCenterSummaryDto(
    @SerialName("display_name") val displayName: String = "",
    @SerialName("workshop_name") val workshopName: String? = null,
)

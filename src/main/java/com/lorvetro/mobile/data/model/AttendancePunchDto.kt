package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 员工考勤打卡 DTO。
 * 多词字段用 @SerialName 显式映射为 snake_case 键名。
 */
@Serializable
data class AttendancePunchDto(
    val id: Long,
    @SerialName("punched_at_local") val punchedAtLocal: String,
    val direction: String = "auto",
    val source: String = "device",
    @SerialName("device_code") val deviceCode: String? = null,
    @SerialName("verification_method") val verificationMethod: String? = null,
    @SerialName("distance_meters") val distanceMeters: Int? = null,
    @SerialName("wifi_ssid") val wifiSsid: String? = null,
    @SerialName("wifi_bssid") val wifiBssid: String? = null,
    val remark: String? = null,
)

package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── 选项列表（暂停原因 / 异常类型 / 不良原因定义）─────────────────────────────

@Serializable
data class MesOptionsDto(
    @SerialName("pause_reasons") val pauseReasons: List<OptionItemDto> = emptyList(),
    @SerialName("exception_types") val exceptionTypes: List<OptionItemDto> = emptyList(),
    @SerialName("defect_reasons") val defectReasons: List<DefectReasonDto> = emptyList(),
)

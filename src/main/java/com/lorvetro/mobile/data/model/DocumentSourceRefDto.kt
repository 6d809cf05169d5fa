package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 원본 문서 참조 — `type`과 `id`/`no`로 다른 문서를 가리킨다.
 *
 * `typeLabel`은 서버가 `type_label`로 내려준 라벨이며, 없으면 빈 문자열이다.
 * `id`/`no`는 어느 한쪽만 들어올 수 있어 nullable이다.
 */
@Serializable
data class DocumentSourceRefDto(
    val type: String,
    @SerialName("type_label")
    val typeLabel: String = "",
    val id: Long? = null,
    val no: String? = null,
)

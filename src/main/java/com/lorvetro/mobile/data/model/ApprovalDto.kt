/*
 * Describes one approval document as decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys to Kotlin properties through SerialName. It carries the document's identity and
 * status, its current step, permission flags and nested request, step, decision and attachment
 * records, each held in its own DTO type.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id, doc_no, kind, kind_label, title, status and status_label keys are required, so decoding
 * fails when any of them is absent. Every other key has a default, so it may be omitted. A missing
 * can_decide, can_withdraw or can_transfer reads as false, and amount stays as decimal text rather
 * than a number.
 */
@Serializable
data class ApprovalDto(
    val id: Long,
    @SerialName("doc_no") val docNo: String,
    val kind: String,
    @SerialName("kind_label") val kindLabel: String,
    val title: String,
    val description: String? = null,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    val amount: String = "0.00",
    @SerialName("template_version") val templateVersion: Int = 1,
    @SerialName("current_step") val currentStep: Int = 0,
    @SerialName("current_step_label") val currentStepLabel: String = "",
    @SerialName("step_mode") val stepMode: String = "single",
    @SerialName("payload_summary") val payloadSummary: String? = null,
    val payload: ApprovalPayloadDto? = null,
    val plant: ApprovalPlantRefDto? = null,
    val requester: SimplePersonDto? = null,
    @SerialName("can_decide") val canDecide: Boolean = false,
    @SerialName("can_withdraw") val canWithdraw: Boolean = false,
    @SerialName("can_transfer") val canTransfer: Boolean = false,
    val source: DocumentSourceRefDto? = null,
    @SerialName("detail_fields") val detailFields: List<DetailFieldDto> = emptyList(),
    val attachments: List<AttachmentItemDto> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val steps: List<ApprovalStepDto> = emptyList(),
    val decisions: List<ApprovalDecisionDto> = emptyList(),
)

/*
 * Holds one production report summary as kotlinx.serialization decodes it, with snake_case JSON
 * keys mapped to camelCase properties and nested defect summaries.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent, its default applies: quantities stay the string "0", status "posted",
 * defects an empty list, and labor minutes null.
 */
@Serializable
data class ProductionReportSummaryDto(
    val id:            Long,
    @SerialName("doc_no")        val docNo:         String,
    @SerialName("good_qty")      val goodQty:       String  = "0",
    @SerialName("scrap_qty")     val scrapQty:      String  = "0",
    @SerialName("rework_qty")    val reworkQty:     String  = "0",
    @SerialName("labor_minutes") val laborMinutes:  Int?    = null,
    val status:        String = "posted",
    @SerialName("status_label")  val statusLabel:   String = "",
    @SerialName("operator_name") val operatorName:  String? = null,
    @SerialName("reported_at")   val reportedAt:    String = "",
    val remark:        String? = null,
    val defects:       List<ProductionDefectSummaryDto> = emptyList(),
)

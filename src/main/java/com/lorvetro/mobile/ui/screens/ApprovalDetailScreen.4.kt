/*
 * Turns one ApprovalDto into a fixed sequence of rows appended to the LazyListScope it is given,
 * so a LazyColumn builder can hand it its scope. Rows come in a fixed order: up to three feedback
 * banners, the summary card, an optional attachments card, an optional step list, the decision
 * history card and a closing spacer. The three message states are only passed on to infoText,
 * noticeText and errorText, and are never written here. Most fields choose between showing a row,
 * a fallback dash or nothing, so a sparse record yields a shorter card rather than empty labels.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.ui.components.ApprovalStatusPill
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.KeyValueRow
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

// Builds the lazy list items of the approval detail screen: the feedback banners,
// the summary card, attachments, the approval steps and the decision history.
private fun buildApprovalItems(
    dto: ApprovalDto,
    infoMessage: MutableState<String>,
    noticeMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    lazyListScope: LazyListScope,
) {
    // Each banner is its own list item and is added only when its text is non-null and non-blank,
    // so an empty message adds no row; when all three are present they stack as info, notice, then
    // error.
    val info = infoText(infoMessage)
    if (info != null && info.isNotBlank()) {
        lazyListScope.item {
            FeedbackBanner(message = info, isError = false)
        }
    }
    val notice = noticeText(noticeMessage)
    if (notice != null && notice.isNotBlank()) {
        lazyListScope.item {
            // The notice banner sets isSuccess instead of isError, which gives it a third look
            // distinct from the info and error banners.
            FeedbackBanner(message = notice, isSuccess = true)
        }
    }
    val error = errorText(errorMessage)
    if (error != null && error.isNotBlank()) {
        lazyListScope.item {
            FeedbackBanner(message = error, isError = true)
        }
    }

    // 概览卡
    lazyListScope.item {
        // Only the status code picks the colour, while the text comes from statusLabel, so an
        // unknown status still shows its label, in the secondary text colour.
        val pillColor = when (dto.status) {
            "approved" -> MesColors.success
            "rejected" -> MesColors.danger
            "pending" -> MesColors.warning
            else -> MesColors.textSecondary
        }
        SectionCard(
            title = dto.title,
            actionLabel = dto.statusLabel,
            actionColor = pillColor,
        ) {
            KeyValueRow("审批单号", dto.docNo, mono = true)
            KeyValueRow("申请类型", dto.kindLabel)
            // The amount arrives as a string, and anything unparsable becomes 0.0, so the row
            // appears only for a positive number; "1200.50" shows as "¥1200.50" from the raw
            // string, while "0", "" or "abc" hide the row.
            val amount = dto.amount.toDoubleOrNull() ?: 0.0
            if (amount > 0) KeyValueRow("申请金额", "¥${dto.amount}", mono = true)
            KeyValueRow(
                "申请人",
                buildString {
                    // A missing requester shows a dash, and the employee number is appended in
                    // full-width brackets only when non-blank, e.g. name plus "E01" gives
                    // "name（E01）".
                    append(dto.requester?.name ?: "—")
                    val no = dto.requester?.employeeNo
                    if (!no.isNullOrBlank()) append("（$no）")
                },
            )
            KeyValueRow("所属工厂", dto.plant?.name ?: "—")
            KeyValueRow("当前节点", "${dto.currentStepLabel}（流程 V${dto.templateVersion}）")
            dto.source?.let { src ->
                KeyValueRow(
                    "关联来源",
                    "${src.typeLabel} ${src.no ?: ""}".trim(),
                )
            }
            dto.payloadSummary?.takeIf { it.isNotBlank() }?.let {
                KeyValueRow("业务摘要", it)
            }
            // Detail fields take precedence, and the typed payload rows are drawn only when the
            // list is empty; if both are absent the card ends after the summary rows.
            if (dto.detailFields.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(color = MesColors.border)
                Spacer(Modifier.height(6.dp))
                dto.detailFields.forEach { field ->
                    KeyValueRow(
                        field.label,
                        field.value,
                        mono = field.label.contains("金额") || field.label.contains("时长"),
                    )
                }
            } else dto.payload?.let { p ->
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(color = MesColors.border)
                Spacer(Modifier.height(6.dp))
                p.leaveTypeLabel?.let { KeyValueRow("请假类型", it) }
                // The date range is shown only when both ends are non-blank; a half-filled range
                // is omitted rather than drawn with an empty side.
                if (!p.startDate.isNullOrBlank() && !p.endDate.isNullOrBlank()) {
                    KeyValueRow("起止日期", "${p.startDate} ~ ${p.endDate}")
                }
                p.leaveHours?.let { KeyValueRow("请假时数", "${it} 小时", mono = true) }
                p.workDate?.let { KeyValueRow("归属工作日", it, mono = true) }
                p.clockIn?.let { KeyValueRow("上班时间", it) }
                p.clockOut?.let { KeyValueRow("下班时间", it) }
                p.overtimeHours?.let { KeyValueRow("加班时数", "${it} 小时", mono = true) }
            }
            // The description sits after whichever branch ran above and has its own divider, so it
            // is drawn the same way in both cases.
            dto.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(color = MesColors.border)
                Spacer(Modifier.height(6.dp))
                KeyValueRow("事由说明", it)
            }
        }
    }

    // 附件
    if (dto.attachments.isNotEmpty()) {
        lazyListScope.item {
            // The header counts attachments by list size, e.g. three files show "3 个".
            SectionCard(title = "附件资料", actionLabel = "${dto.attachments.size} 个") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    dto.attachments.forEachIndexed { index, a ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = a.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    text = "${a.mimeType} · ${(a.sizeBytes / 1024).coerceAtLeast(1)} KB",
                                    fontSize = 12.sp,
                                    color = MesColors.textSecondary,
                                )
                            }
                            // This pill is the same constant label for every attachment and is not
                            // taken from any attachment field.
                            StatusPill("已授权", MesColors.primary, MesColors.primary.copy(alpha = 0.1f))
                        }
                        // A divider goes between rows but not after the last one, so the card ends
                        // without a trailing rule.
                        if (index != dto.attachments.lastIndex) {
                            HorizontalDivider(color = MesColors.border)
                        }
                    }
                }
            }
        }
    }

    // 审批流程
    if (dto.steps.isNotEmpty()) {
        lazyListScope.item {
            SectionCard(title = "审批流程节点") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    dto.steps.forEachIndexed { index, s ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Step modes other than "any" and "all" add no suffix, so the step
                                // name is shown alone.
                                val mode = when (s.mode) {
                                    "any" -> "（或签）"
                                    "all" -> "（会签）"
                                    else -> ""
                                }
                                Text(
                                    text = "${index + 1}. ${s.label}$mode",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                if (s.approverNames.isNotEmpty()) {
                                    Text(
                                        text = "审批人：" + s.approverNames.joinToString("、"),
                                        fontSize = 12.sp,
                                        color = MesColors.textSecondary,
                                    )
                                }
                            }
                            // Unknown or missing step states fall into the neutral waiting style,
                            // so a new backend state renders without crashing.
                            val (label, color, bg) = when (s.state) {
                                "completed" -> Triple("已通过", MesColors.success, MesColors.successBg)
                                "current" -> Triple("当前节点", MesColors.warning, MesColors.warningBg)
                                "rejected" -> Triple("已驳回", MesColors.danger, MesColors.dangerBg)
                                else -> Triple("待流转", MesColors.textMuted, MesColors.surfaceMuted)
                            }
                            StatusPill(label, color, bg)
                        }
                        if (index != dto.steps.lastIndex) {
                            HorizontalDivider(color = MesColors.border)
                        }
                    }
                }
            }
        }
    }

    // 决策历史
    lazyListScope.item {
        // Unlike attachments and steps, the history card is always added, showing "0 条" and a
        // placeholder text when there are no decisions.
        SectionCard(title = "审批历史意见", actionLabel = "${dto.decisions.size} 条") {
            if (dto.decisions.isEmpty()) {
                Text("暂无审批记录。", style = MaterialTheme.typography.bodyMedium)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    dto.decisions.forEachIndexed { index, d ->
                        Column {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = "${d.actorName} · ${d.label}",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Actions other than approve and reject are mapped to the pending
                                // style, while the pill text still comes from actionLabel.
                                ApprovalStatusPill(
                                    when (d.action) {
                                        "approve" -> "approved"
                                        "reject" -> "rejected"
                                        else -> "pending"
                                    },
                                    d.actionLabel,
                                )
                            }
                            if (!d.note.isNullOrBlank()) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    text = "意见：${d.note}",
                                    fontSize = 13.sp,
                                    color = MesColors.textPrimary,
                                )
                            }
                            Text(
                                text = d.decidedAt.take(19).replace("T", " "),
                                fontSize = 11.sp,
                                color = MesColors.textMuted,
                            )
                        }
                        // As with the other cards, dividers separate decisions without one after
                        // the last entry.
                        if (index != dto.decisions.lastIndex) {
                            HorizontalDivider(color = MesColors.border)
                        }
                    }
                }
            }
        }
    }

    // A final spacer item adds bottom padding after the last card, so it does not sit flush
    // against the list's end.
    lazyListScope.item {
        Spacer(modifier = Modifier.height(8.dp))
    }
}

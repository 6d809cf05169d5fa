/*
 * Renders the body of one pending report-draft card, as a column of summary lines followed by a
 * row of actions for retrying, opening the task or deleting the draft. The caller owns the shared
 * states `busyKey`, `feedback`, `reportDrafts` and `exceptionDrafts`, and passes them through to
 * `RetryReportAction` and `ClearDraftAction`. While `busyKey` is non-null, every action button is disabled,
 * so only one operation can run at a time. Because `busyKey.value` is read during composition, the
 * card recomposes whenever that state changes.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope

/**
 * Card body for a pending report draft: summary lines plus retry / open task / discard actions.
 */
@Composable
internal fun ColumnScope.ReportDraftCardContent(
    draft: PendingReportDraft,
    scope: CoroutineScope,
    repository: MesRepository,
    onOpenTaskDetail: (Long) -> Unit,
    busyKey: MutableState<String?>,
    feedback: MutableState<Pair<String, Boolean>?>,
    reportDrafts: MutableState<List<PendingReportDraft>>,
    exceptionDrafts: MutableState<List<PendingExceptionDraft>>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // If `dispatchDocNo` is blank, the header falls back to the dispatch id, so a blank
            // doc number with `dispatchId` 42 shows "派工 #42".
            Text(
                text = "报工草稿 · ${draft.dispatchDocNo.ifBlank { "派工 #${draft.dispatchId}" }}",
                color = MesColors.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            StatusPill(
                text = "待重试",
                color = MesColors.warning,
                background = MesColors.warningBg,
            )
        }
        // The line is hidden only when both fields are blank; if just one is set, it still shows.
        if (draft.workOrderNo.isNotBlank() || draft.operationName.isNotBlank()) {
            // `trim` strips spaces and dots from both ends, so `workOrderNo` "WO1" with a blank
            // operation shows "WO1" instead of "WO1 · ".
            Text(
                text = "${draft.workOrderNo} · ${draft.operationName}".trim(' ', '·'),
                color = MesColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // The defect count is appended only when the list is non-empty, so 10 good, 1 scrap, 0
        // rework and 2 defects shows all three quantities plus "（2 条不良明细）".
        Text(
            text = "合格 ${draft.goodQty} · 报废 ${draft.scrapQty} · 返工 ${draft.reworkQty}" +
                if (draft.defects.isNotEmpty()) "（${draft.defects.size} 条不良明细）" else "",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // A null or blank `lastError` produces no line, so drafts with no recorded failure show no
        // error text.
        draft.lastError?.takeIf { it.isNotBlank() }?.let { err ->
            Text(
                text = "上次失败：$err",
                color = MesColors.danger,
                fontSize = 12.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // `enabled` locks this button during any operation, but `busy` marks only the card
            // whose `idempotencyKey` equals the current `busyKey`.
            BigActionButton(
                text = "重试提交",
                onClick = {
                    RetryReportAction(
                        scope = scope,
                        draft = draft,
                        repository = repository,
                        busyKey = busyKey,
                        feedback = feedback,
                        reportDrafts = reportDrafts,
                        exceptionDrafts = exceptionDrafts,
                    )()
                },
                modifier = Modifier.weight(1f),
                color = MesColors.primary,
                enabled = busyKey.value == null,
                loading = busyKey.value == draft.idempotencyKey,
            )
            // This button is gated on `busyKey` like the others, so navigation cannot start while
            // a retry is running.
            TextButton(
                onClick = { OpenTaskDetailAction(onOpenTaskDetail, draft)() },
                enabled = busyKey.value == null,
            ) {
                Text("查看任务")
            }
            // `ClearDraftAction` gets only the scope, the repository and the two draft lists, not
            // `busyKey` or `feedback`.
            TextButton(
                onClick = {
                    ClearDraftAction(
                        scope = scope,
                        repository = repository,
                        draft = draft,
                        reportDrafts = reportDrafts,
                        exceptionDrafts = exceptionDrafts,
                    )()
                },
                enabled = busyKey.value == null,
            ) {
                Text("删除")
            }
        }
    }
}

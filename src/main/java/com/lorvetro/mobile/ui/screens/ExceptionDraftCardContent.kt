/*
 * Draws one pending exception-report draft as a card with a title, a "pending retry" pill, the
 * description, the last error if there is one, and a row with Retry and Discard buttons. The class
 * keeps only the draft and references to state owned by the caller. invoke() reads busyKey while
 * composing to decide whether the buttons are enabled. It then passes the shared state to
 * ResendExceptionDraftAction and ClearExceptionDraftAction, which supply the click handlers.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState here belongs to the caller and may be shared with other cards, so a write to
 * busyKey from anywhere recomposes this card.
 */
internal class ExceptionDraftCardContent(
    private val draft: PendingExceptionDraft,
    private val scope: CoroutineScope,
    private val repository: MesRepository,
    private val busyKey: MutableState<String?>,
    private val feedback: MutableState<Pair<String, Boolean>?>,
    private val reportDrafts: MutableState<List<PendingReportDraft>>,
    private val exceptionDrafts: MutableState<List<PendingExceptionDraft>>,
) {

    @Composable
    operator fun invoke() {
        // Stacks the header, description, optional error line and button row with 6dp between
        // them.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // 头部：派工单号 + 待重试状态
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Uses the dispatch id when the document number is blank. For example, an empty
                // dispatchDocNo with dispatchId 42 gives "异常上报草稿 · 派工 #42".
                Text(
                    text = "异常上报草稿 · " + draft.dispatchDocNo.ifBlank { "派工 #" + draft.dispatchId },
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    color = MesColors.danger
                )
                // The pill is always shown, whether or not lastError is set.
                StatusPill("待重试", MesColors.warning, MesColors.warningBg)
            }
            // 异常描述
            Text(
                text = draft.description,
                fontSize = 13.sp
            )
            // 上次失败原因（若有）
            if (!draft.lastError.isNullOrBlank()) {
                // The isNullOrBlank check above means a null, empty or whitespace-only error shows
                // no line at all.
                Text(
                    "上次失败：" + draft.lastError, fontSize = 12.sp,
                    color = MesColors.danger
                )
            }
            // Both buttons read busyKey while composing, so they are disabled whenever busyKey
            // holds any value and are enabled again when it returns to null.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    enabled = busyKey.value == null,
                    modifier = Modifier.weight(1f),
                    onClick = remember(scope, draft, repository) {
                        ResendExceptionDraftAction(
                            scope,
                            repository,
                            draft,
                            busyKey,
                            feedback,
                            reportDrafts,
                            exceptionDrafts
                        )
                    },
                    content = PendingDraftsScreenSingletons.retryReportText
                )
                // The discard handler gets only the two draft lists, not busyKey or feedback.
                TextButton(
                    enabled = busyKey.value == null,
                    onClick = remember(scope, repository, draft) {
                        ClearExceptionDraftAction(
                            scope,
                            repository,
                            draft,
                            reportDrafts,
                            exceptionDrafts
                        )
                    },
                    content = PendingDraftsScreenSingletons.deleteText
                )
            }
        }
    }
}

/*
 * Lists the report and exception drafts kept on this device after a failed send. Each can be sent
 * again under its own idempotency key, deleted, or (for a report) opened at its task. The lists
 * live in remembered holders that loadDrafts refills after every action; busyKey holds the key of
 * the draft in flight, and feedback the last outcome (second element true for an error).
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 待补传草稿：报工与异常上报的本地草稿。 */
@Composable
fun PendingDraftsScreen(
    repository: MesRepository,
    onBack: () -> Unit,
    onOpenTaskDetail: (Long) -> Unit
) {
    // Scope for loadDrafts and for the draft cards' resend and delete actions. Those coroutines
    // stop when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Both lists start empty and there is no loading flag. The empty-state card therefore shows
    // until the first loadDrafts finishes.
    val reportDrafts = remember { mutableStateOf<List<PendingReportDraft>>(emptyList()) }
    val exceptionDrafts = remember { mutableStateOf<List<PendingExceptionDraft>>(emptyList()) }
    // Holds the key of the draft whose action is running. It is shared by every card, so any card
    // can see that some draft is in flight.
    val busyKey = remember { mutableStateOf<String?>(null) }
    val feedback = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Runs once per entry into composition. Later reloads come from the refresh button or from the
    // cards after an action.
    LaunchedEffect(Unit) { loadDrafts(scope, repository, reportDrafts, exceptionDrafts) }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "待补传草稿",
                subtitle = "网络异常时保存的报工与异常上报",
                onBack = onBack,
                onRefresh = PendingDraftsReloadAction(scope, repository, reportDrafts, exceptionDrafts)
            )
        },
        containerColor = MesColors.background
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The single Boolean drives both banner styles: (msg, true) shows an error and (msg,
            // false) shows a success.
            feedback.value?.let { (message, isError) ->
                item { FeedbackBanner(message = message, isError = isError, isSuccess = !isError) }
            }
            // Reading each holder once here means the counts and the index lookups below all use
            // the same list snapshot within this pass.
            val reports = reportDrafts.value
            val exceptions = exceptionDrafts.value
            // The card appears only when both lists are empty, including before the first load
            // returns.
            if (reports.isEmpty() && exceptions.isEmpty()) {
                item {
                    EmptyStateCard(
                        title = "没有待补传的草稿",
                        message = "报工或异常上报因网络失败未送达时，会保存在这里等待重试。"
                    )
                }
            }
            // The "r-" and "e-" prefixes keep the two kinds of draft from colliding in one
            // LazyColumn. A report and an exception that share key "abc" become "r-abc" and
            // "e-abc".
            items(
                reports.size,
                key = PendingDraftsItemKey({ "r-" + (it as PendingReportDraft).idempotencyKey }, reports),
                contentType = PendingDraftsItemContentType(PendingDraftsItemsNoContentType, reports)
            ) { index ->
                DraftCard {
                    // Both list holders are passed down so the card can refill them through
                    // loadDrafts after it acts.
                    ReportDraftCardContent(
                        reports[index], scope, repository, onOpenTaskDetail, busyKey, feedback, reportDrafts, exceptionDrafts
                    )
                }
            }
            items(
                exceptions.size,
                key = PendingDraftsItemKey({ "e-" + (it as PendingExceptionDraft).idempotencyKey }, exceptions),
                contentType = PendingDraftsItemContentType(PendingDraftsItemsNoContentType, exceptions)
            ) { index ->
                DraftCard {
                    // Constructed with the draft and the shared holders, then invoked in place to
                    // draw the card body.
                    ExceptionDraftCardContent(
                        exceptions[index], scope, repository, busyKey, feedback, reportDrafts, exceptionDrafts
                    )()
                }
            }
        }
    }
}

/**
 * The half-transparent warning border sets draft cards apart from ordinary surface cards.
 */
@Composable
private fun DraftCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, MesColors.warning.copy(alpha = 0.5f)),
        content = content
    )
}

/** Reloads both draft lists from the device store into the screen's holders. */
internal fun loadDrafts(
    scope: CoroutineScope,
    repository: MesRepository,
    reportDrafts: MutableState<List<PendingReportDraft>>,
    exceptionDrafts: MutableState<List<PendingExceptionDraft>>
) {
    // The two lists are assigned one after the other. A frame can therefore briefly show new
    // report drafts beside old exception drafts.
    scope.launch {
        reportDrafts.value = repository.listPendingReportDrafts()
        exceptionDrafts.value = repository.listPendingExceptionDrafts()
    }
}

/** Button labels of the exception-draft card. */
internal object PendingDraftsScreenSingletons {
    /**
     * Typed as RowScope content so they drop straight into button content slots.
     */
    val retryReportText: @Composable RowScope.() -> Unit = { Text("重试上报") }
    val deleteText: @Composable RowScope.() -> Unit = { Text("删除") }
}

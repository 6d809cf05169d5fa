/*
 * Shows one announcement fetched by id and keeps its read state in step with the server. A
 * LaunchedEffect keyed on the id calls load, which stores the result in local state. For an unread
 * announcement that needs no acknowledgement, load then chains straight into markAsRead. Both
 * helpers run on the composition's coroutine scope and write the same state variables. Those
 * variables choose which of three branches the Scaffold renders: a spinner, an error banner with
 * retry, or the detail list whose button reuses markAsRead.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.components.BigActionButton
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.launch

@Composable
fun AnnouncementDetailScreen(
    repository: MesRepository,
    announcementId: Long,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Only announcement and loading are keyed on announcementId, so a new id resets them to empty
    // and loading. The marking, statusMessage and errorMessage values below are not keyed and
    // carry over to the next id.
    var announcement by remember(announcementId) { mutableStateOf<AnnouncementDto?>(null) }
    var loading by remember(announcementId) { mutableStateOf(true) }
    var marking by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun markAsRead(target: AnnouncementDto) {
        // Already-read items return without a request, so reopening a read announcement never
        // calls the repository.
        if (target.isRead) return
        scope.launch {
            marking = true
            when (val result = repository.markAnnouncementRead(target.id)) {
                is ApiResult.Success -> {
                    // The read state is applied to a local copy of target instead of reloading,
                    // with readAt taken from the server's response. This flips the badge to read
                    // and hides the button.
                    announcement = target.copy(isRead = true, readAt = result.data.readAt)
                    statusMessage = "已同步已读状态（剩余未读 ${result.data.unreadCount} 条）"
                }
                is ApiResult.Error -> errorMessage = result.message
            }
            // Reached after either branch, so the button's spinner stops on both success and
            // error.
            marking = false
        }
    }

    fun load() {
        scope.launch {
            loading = true
            // The old error is cleared so a retry does not keep showing it. statusMessage is left
            // as it was.
            errorMessage = null
            // announcement is not cleared before the request, so a reload over existing data keeps
            // the list on screen instead of the spinner.
            when (val result = repository.getAnnouncement(announcementId)) {
                is ApiResult.Success -> {
                    announcement = result.data
                    // loading is set false before marking starts, so the content shows while the
                    // read request is still running.
                    loading = false
                    // Announcements that need no acknowledgement are marked read on open
                    if (!result.data.isRead && !result.data.requireAcknowledgement) {
                        // markAsRead launches its own coroutine, so load finishes without waiting
                        // for the read request.
                        markAsRead(result.data)
                    }
                }
                is ApiResult.Error -> {
                    errorMessage = result.message
                    loading = false
                }
            }
        }
    }

    // The request runs on scope rather than on this effect's coroutine, so a change of id does not
    // cancel an in-flight load.
    LaunchedEffect(announcementId) { load() }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "公告详情",
                subtitle = announcement?.categoryLabel,
                onBack = onBack,
            )
        },
        containerColor = MesColors.background,
    ) { innerPadding ->
        when {
            // The spinner shows only while no announcement has been loaded yet. A reload with data
            // already present falls through to the list.
            loading && announcement == null -> LoadingView("正在加载公告内容...")
            // Reaching this branch means no announcement is held and nothing is loading, so the
            // last load failed. The fallback text covers an error result with no message.
            announcement == null -> Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .padding(16.dp),
            ) {
                FeedbackBanner(
                    message = errorMessage ?: "无法查看该公告。",
                    isError = true,
                    actionLabel = "重试",
                    onAction = { load() },
                )
            }
            else -> {
                // The two branches above take every null case, so this branch sees a value when it
                // reads announcement.
                val item = announcement!!
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The status and error banners are independent, so both can show at once, for
                    // example after a successful mark followed by a failed retry.
                    if (!statusMessage.isNullOrBlank()) {
                        item {
                            FeedbackBanner(
                                message = statusMessage!!,
                                isError = false,
                            )
                        }
                    }
                    if (!errorMessage.isNullOrBlank()) {
                        item {
                            FeedbackBanner(
                                message = errorMessage!!,
                                isError = true,
                            )
                        }
                    }
                    item {
                        SectionCard(
                            title = item.title,
                            badge = if (item.isRead) "已读" else "未读",
                            badgeColor = if (item.isRead) MesColors.success else MesColors.info,
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                if (item.isPinned) StatusPill(text = "置顶", color = MesColors.primary, background = MesColors.primaryContainer)
                                // Only the exact string "urgent" shows this pill. Any other
                                // priority value shows nothing here.
                                if (item.priority == "urgent") StatusPill(
                                    text = "重要/紧急",
                                    color = MesColors.danger,
                                    background = MesColors.dangerBg,
                                )
                                StatusPill(
                                    text = item.categoryLabel,
                                    color = MesColors.textSecondary,
                                    background = MesColors.surfaceMuted,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            // When publisherName is null but publishedAt is set, the text begins
                            // with the " · " separator. When both are null, the line is empty.
                            val metaParts = buildString {
                                item.publisherName?.let { append("发布人：$it") }
                                item.publishedAt?.let {
                                    // take(16) keeps an ISO timestamp up to its minutes, and the T
                                    // between date and time becomes a space.
                                    append(" · 发布时间：${it.take(16).replace("T", " ")}")
                                }
                            }
                            Text(
                                text = metaParts,
                                color = MesColors.textMuted,
                                fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider(color = MesColors.border)
                            Spacer(Modifier.height(12.dp))
                            // When body is null, the excerpt is shown in its place.
                            Text(
                                text = item.body ?: item.excerpt,
                                lineHeight = 24.sp,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // The button exists only while the item is unread. Its label asks for
                            // an explicit confirmation when requireAcknowledgement is set, which
                            // is the case load never marks automatically.
                            if (!item.isRead) {
                                Spacer(Modifier.height(18.dp))
                                BigActionButton(
                                    text = if (item.requireAcknowledgement) "我已阅读并确认知晓" else "标记为已读",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MesColors.primary,
                                    loading = marking,
                                    onClick = { markAsRead(item) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

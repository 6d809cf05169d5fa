/*
 * Lists the company announcements, all of them or only the unread ones, as the repository returns
 * them (pinned first). The unreadOnly flag keys a LaunchedEffect, so switching the tab reloads.
 * Tapping a card opens its detail, which marks it read or asks for an acknowledgement.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.launch

@Composable
fun AnnouncementsScreen(
    repository: MesRepository,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var unreadOnly by remember { mutableStateOf(false) }
    var announcements by remember { mutableStateOf<List<AnnouncementDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // On failure the list is kept, so earlier results stay visible under the error banner.
    fun load() {
        scope.launch {
            loading = true
            errorMessage = null
            when (val result = repository.listAnnouncements(unreadOnly)) {
                is ApiResult.Success -> announcements = result.data
                is ApiResult.Error -> errorMessage = result.message
            }
            loading = false
        }
    }

    LaunchedEffect(unreadOnly) { load() }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "公司公告",
                subtitle = if (unreadOnly) "仅看未读" else "全部公告（置顶优先）",
                onBack = onBack,
                onRefresh = { load() },
            )
        },
        containerColor = MesColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = if (unreadOnly) 1 else 0, containerColor = MesColors.surface, contentColor = MesColors.primary) {
                listOf(false to "全部", true to "未读").forEach { (value, label) ->
                    Tab(
                        selected = unreadOnly == value,
                        onClick = { unreadOnly = value },
                        text = { Text(label, fontWeight = FontWeight.SemiBold) },
                    )
                }
            }
            when {
                loading && announcements.isEmpty() -> LoadingView("正在加载公告...")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (!errorMessage.isNullOrBlank()) {
                        item { FeedbackBanner(message = errorMessage!!, isError = true, actionLabel = "重试", onAction = { load() }) }
                    }
                    if (announcements.isEmpty() && !loading) {
                        item { EmptyStateCard(title = "暂无公告", message = if (unreadOnly) "所有公告均已阅读。" else "当前没有已发布的公告。") }
                    }
                    val list = announcements
                    items(list.size, key = AnnouncementsItemsKey({ (it as AnnouncementDto).id }, list), contentType = AnnouncementsAndMessagesItemsContentType(AnnouncementsItemsNoContentType, list)) {
                        val item = list[it]
                        AnnouncementCard(item, onClick = { onOpenDetail(item.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun AnnouncementCard(item: AnnouncementDto, onClick: () -> Unit) {
    // An unread announcement gets a primary border, like an unread message.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, if (item.isRead) MesColors.border else MesColors.primary),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (item.isPinned) StatusPill(text = "置顶", color = MesColors.primary, background = MesColors.primaryContainer)
                if (item.priority == "urgent") StatusPill(text = "重要/紧急", color = MesColors.danger, background = MesColors.dangerBg)
                if (item.categoryLabel.isNotBlank()) StatusPill(text = item.categoryLabel, color = MesColors.textSecondary, background = MesColors.surfaceMuted)
                Spacer(Modifier.weight(1f))
                StatusPill(
                    text = if (item.isRead) "已读" else "未读",
                    color = if (item.isRead) MesColors.textMuted else MesColors.danger,
                    background = if (item.isRead) MesColors.surfaceMuted else MesColors.dangerBg,
                )
            }
            Text(item.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (item.excerpt.isNotBlank()) {
                Text(item.excerpt, color = MesColors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(
                text = listOfNotNull(item.publisherName, item.publishedAt?.take(16)?.replace("T", " ")).joinToString(" · "),
                color = MesColors.textMuted,
                fontSize = 12.sp,
            )
            if (item.requireAcknowledgement && !item.isRead) {
                Text("需阅读并确认知晓", color = MesColors.warning, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/*
 * Shows a paged, searchable list of office tasks split across three tabs, with each tab's data
 * fetched from the repository. The selected tab's scope key and the committed search query are
 * keys of a LaunchedEffect, so changing either reloads page 1 and replaces the list. "Load more"
 * fetches the next page and appends it. All list, paging and error state is remembered local state
 * that coroutines launched on the screen's scope update. Each task is drawn by OfficeTaskCard,
 * whose colors follow the task's status and overdue flag.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.data.repository.PAGE_SIZE
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.Job

@Composable
fun OfficeTasksScreen(
    repository: MesRepository,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Each pair holds the scope key sent to the repository, then the tab label; list order fixes
    // the tab index, and index 0 is selected first.
    val tabs = remember {
        listOf(
            "assigned" to "待我处理",
            "pending_acceptance" to "待我验收",
            "created" to "我发起的"
        )
    }
    var tabIndex by remember { mutableIntStateOf(0) }
    var searchText by remember { mutableStateOf("") }
    // Kept apart from searchText so typing never triggers a request; only the search button copies
    // text here, and the effect keys on this value.
    var activeQuery by remember { mutableStateOf("") }
    var tasks by remember { mutableStateOf<List<OfficeTaskDto>>(emptyList()) }
    var currentPage by remember { mutableIntStateOf(1) }
    // Starts true so the first frame shows the loading view before the effect's first request
    // returns.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var totalCount by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The page request in flight; a newer one cancels it, so an older tab's or query's tasks never
    // replace the current ones.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // Recomputed on each recomposition from tabIndex, so a request uses the scope of the
    // composition that built that loadPage.
    val scopeKey = tabs[tabIndex].first

    // Replaces the list when append is false and merges into it when true. The query default is
    // read when the call is made, so callers that omit it use the committed query.
    fun loadPage(page: Int, append: Boolean, query: String = activeQuery) {
        scope.launchReplacing(loadJob) {
            // A full reload clears any earlier error and raises the main loading flag, while an
            // append only raises loadingMore, so the list stays on screen during paging.
            if (append) loadingMore = true else { loading = true; errorMessage = null }
            when (val result = repository.listOfficeTasks(
                scope = scopeKey,
                query = query,
                page = page,
                perPage = PAGE_SIZE
            )) {
                is ApiResult.Success -> {
                    // Appended pages may overlap; keep the first entry per id.
                    tasks = if (append) (tasks + result.data).distinctBy { it.id } else result.data
                    // When the response has no meta, the requested page number is kept so the next
                    // "load more" still advances.
                    currentPage = result.meta?.currentPage ?: page
                    // A missing meta counts as no further pages, which hides the load-more button.
                    hasMore = result.meta?.hasMore == true
                    // Without a server total, the count falls back to the size of the list just
                    // stored.
                    totalCount = result.meta?.total ?: tasks.size
                    loading = false
                    loadingMore = false
                }
                is ApiResult.Error -> {
                    // The task list is left untouched on failure, so earlier results stay visible
                    // under the error banner.
                    errorMessage = result.message
                    loading = false
                    loadingMore = false
                }
            }
        }
    }

    // Switching from tab 0 to tab 1 changes the key from "assigned" to "pending_acceptance", which
    // restarts this effect and loads page 1 fresh; refresh and retry take the same non-append
    // path.
    LaunchedEffect(scopeKey, activeQuery) { loadPage(1, false) }

    Scaffold(
        containerColor = MesColors.background,
        topBar = {
            MesTopBar(
                title = "办公协同任务",
                subtitle = "共 $totalCount 项（区别于车间生产派工）",
                onBack = onBack,
                onRefresh = { loadPage(1, false) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top
        ) {
            // Tapping a tab only changes tabIndex; the reload follows through scopeKey and the
            // effect above.
            TabRow(selectedTabIndex = tabIndex, containerColor = MesColors.surface, contentColor = MesColors.primary) {
                tabs.forEachIndexed { index, (_, label) ->
                    Tab(
                        selected = tabIndex == index,
                        onClick = { tabIndex = index },
                        text = { Text(label, fontWeight = FontWeight.SemiBold) }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = searchHintText,
                    leadingIcon = searchIcon,
                    singleLine = true
                )
                // The text is trimmed before it is committed; if it equals the current query, the
                // effect key does not change and no request is sent.
                TextButton(onClick = { activeQuery = searchText.trim() }, content = searchButtonText)
            }
            when {
                // The full-screen loader appears only when there is nothing to show, so a refresh
                // over existing tasks keeps the list visible.
                loading && tasks.isEmpty() -> LoadingView("正在加载办公任务...")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The banner is the first list item, and its retry reloads page 1 with the
                    // committed query.
                    if (errorMessage?.isNotBlank() == true) {
                        item { FeedbackBanner(message = errorMessage!!, isError = true, actionLabel = "重试", onAction = { loadPage(1, false) }) }
                    }
                    // Shown only once loading has finished, so an empty response shows this state,
                    // and a failed first load with no tasks shows both the banner and this state.
                    if (tasks.isEmpty() && !loading) {
                        item(content = emptyTasksCard)
                    }
                    // Items are keyed by id, and the distinctBy on appends removes ids repeated
                    // across pages.
                    items(tasks.size, key = OfficeTasksItemsKey({ it.id }, tasks), contentType = OfficeTasksItemsContentType(OfficeTasksItemsNoContentType, tasks)) {
                        OfficeTaskItemContent(tasks, onOpenDetail)(this, it)
                    }
                    // For example, after page 2 has loaded, the button requests page 3. It is
                    // disabled while loadingMore is true, so repeated taps cannot start a second
                    // request for the same page.
                    if (hasMore) {
                        item {
                            OutlinedButton(
                                onClick = { loadPage(currentPage + 1, true) },
                                modifier = Modifier.fillMaxWidth().height(46.dp),
                                enabled = !loadingMore
                            ) { Text(if (loadingMore) "正在加载..." else "加载更多（已显示 ${tasks.size} / $totalCount）") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun OfficeTaskCard(dto: OfficeTaskDto, onClick: () -> Unit) {
    // Maps the status to a foreground and background pair for the pill; any status not listed,
    // including unknown ones, gets the warning colors.
    val (fg, bg) = when (dto.status) {
        "in_progress" -> MesColors.primary to MesColors.primary.copy(alpha = 0.12f)
        "pending_acceptance" -> MesColors.info to MesColors.infoBg
        "completed" -> MesColors.success to MesColors.successBg
        "rejected" -> MesColors.danger to MesColors.dangerBg
        else -> MesColors.warning to MesColors.warningBg
    }
    // An overdue task gets a half-transparent danger border instead of the normal border.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, if (dto.isOverdue) MesColors.danger.copy(alpha = 0.5f) else MesColors.border),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("${dto.docNo} · ${dto.categoryLabel}", color = MesColors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                StatusPill(dto.statusLabel, fg, bg)
            }
            Text(dto.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The source line appears only when a source exists and its number is not null or
            // blank.
            dto.source?.takeIf { !it.no.isNullOrBlank() }?.let { src ->
                Text("来源：${src.typeLabel} ${src.no}", color = MesColors.info, fontSize = 12.sp)
            }
            // The value is clamped before scaling, so 150 gives 1.0 and -5 gives 0.0, while the
            // text below still shows the raw number.
            LinearProgressIndicator(
                progress = { (dto.progress.coerceIn(0, 100)) / 100f },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = MesColors.primary
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // A missing assignee is shown as a dash.
                Text(
                    "负责人：${dto.assignee?.name ?: "—"} · 进度 ${dto.progress}%",
                    color = MesColors.textSecondary,
                    fontSize = 12.sp
                )
                // The due line appears only when a due date exists; overdue tasks get the overdue
                // wording in bold danger color.
                dto.dueDate?.let { due ->
                    Text(
                        text = if (dto.isOverdue) "已逾期 $due" else "截止 $due",
                        color = if (dto.isOverdue) MesColors.danger else MesColors.textMuted,
                        fontSize = 12.sp,
                        fontWeight = if (dto.isOverdue) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

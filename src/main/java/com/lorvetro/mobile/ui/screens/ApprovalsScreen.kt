/*
 * Shows a paged, searchable list of approval documents, split into tabs by the user's
 * capabilities, and draws one card per document. ApprovalsScreen keeps all list state in
 * remembered Compose state. A LaunchedEffect keyed on the current tab key and the committed query
 * calls loadPage, which launches a coroutine that asks MesRepository for one page of that tab's
 * list and then either replaces the shown items or appends to them. Refresh, the error banner's
 * retry and the load-more button all go through the same loadPage. Search text reaches activeQuery
 * only through the search button, so typing alone never reloads. ApprovalCard renders one
 * ApprovalDto and reports taps through onClick.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.data.repository.PAGE_SIZE
import com.lorvetro.mobile.ui.components.ApprovalStatusPill
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.Job

/**
 * onOpenDetail receives the tapped approval's id. onOpenCreate is called from the floating button
 * and from the empty-state action.
 */
@Composable
fun ApprovalsScreen(
    repository: MesRepository,
    capabilities: UserCapabilitiesDto,
    onOpenDetail: (Long) -> Unit,
    onOpenCreate: () -> Unit
) {
    // The scope is tied to this composition, so loads launched by loadPage are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The tab list is rebuilt only when capabilities changes. A user who can decide approvals gets
    // inbox, submitted and handled at indexes 0, 1 and 2; any other user gets a single "submitted"
    // tab.
    val tabs = remember(capabilities) {
        buildList {
            if (capabilities.canDecideApprovals) add("inbox" to "待我审批")
            add("submitted" to "我发起的")
            if (capabilities.canDecideApprovals) add("handled" to "我已处理")
        }
    }
    // This is keyed on tabs, so a rebuilt tab list resets the selection to index 0 and keeps
    // tabIndex inside the list.
    var tabIndex by remember(tabs) { mutableIntStateOf(0) }
    // searchInput holds the raw field text, while activeQuery below holds the committed search
    // that drives loading.
    var searchInput by remember { mutableStateOf("") }
    var activeQuery by remember { mutableStateOf("") }
    var approvals by remember { mutableStateOf<List<ApprovalDto>>(emptyList()) }
    // This holds the last page the server confirmed, and the load-more button requests the page
    // after it.
    var currentPage by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var totalCount by remember { mutableIntStateOf(0) }
    // This starts true so the first frame shows the loading view rather than the empty-state card
    // before any result arrives.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The page request in flight; a newer one cancels it, so an older tab's or query's rows never
    // replace the current ones.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // This starts from the capability flag and is narrowed by the approval meta fetched on every
    // fresh load.
    var hasSubmittableKinds by remember { mutableStateOf(capabilities.canSubmitApprovals) }
    // An out-of-range index falls back to "submitted", which is also what every else branch below
    // treats as the default tab.
    val currentTabKey = tabs.getOrNull(tabIndex)?.first ?: "submitted"

    // Pages start at 1. When append is false the list is replaced; when it is true the new page is
    // merged in. The query defaults to activeQuery as it stands when loadPage is called.
    fun loadPage(page: Int, append: Boolean, query: String = activeQuery) {
        scope.launchReplacing(loadJob) {
            // A fresh load clears the old error so the banner goes away while reloading; an append
            // leaves any banner in place.
            if (append) loadingMore = true else { loading = true; errorMessage = null }
            // Refresh whether any plant still allows submitting, only on a fresh load
            if (!append && capabilities.canSubmitApprovals) {
                // If the meta fetch fails, hasSubmittableKinds keeps its previous value and the
                // list load still goes ahead.
                val meta = repository.fetchApprovalMeta()
                if (meta is ApiResult.Success) {
                    hasSubmittableKinds = meta.data.plants.any { it.enabledKinds.isNotEmpty() }
                }
            }
            // The page size is fixed at 20, and any key other than inbox or handled loads the
            // submitted list.
            val result = when (currentTabKey) {
                "inbox" -> repository.listApprovalInbox(query = query, page = page, perPage = PAGE_SIZE)
                "handled" -> repository.listApprovalHandled(query = query, page = page, perPage = PAGE_SIZE)
                else -> repository.listApprovalSubmitted(query = query, page = page, perPage = PAGE_SIZE)
            }
            when (result) {
                is ApiResult.Success -> {
                    // distinctBy keeps the first occurrence of each id, so a row that moved
                    // between pages is not shown twice and the LazyColumn keys stay unique. For
                    // example, held ids 1–20 plus a page of 20–39 gives 39 rows.
                    approvals = if (append) (approvals + result.data).distinctBy { it.id } else result.data
                    // If the response has no meta, the requested page is assumed and hasMore
                    // becomes false, which hides the load-more button.
                    currentPage = result.meta?.currentPage ?: page
                    hasMore = result.meta?.hasMore ?: false
                    // With no total in the meta, the count falls back to the size of the list that
                    // was just updated.
                    totalCount = result.meta?.total ?: approvals.size
                    loading = false
                    loadingMore = false
                }
                is ApiResult.Error -> {
                    // On error the list is left as it was, so a failed append keeps the rows
                    // already loaded and shows the banner above them.
                    errorMessage = result.message
                    loading = false
                    loadingMore = false
                }
            }
        }
    }

    // This runs on first composition and whenever the tab or the committed query changes, always
    // restarting from page 1. Committing the same trimmed text again leaves the keys unchanged, so
    // it does not reload.
    LaunchedEffect(currentTabKey, activeQuery) {
        loadPage(page = 1, append = false, query = activeQuery)
    }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "审批中心",
                subtitle = when (currentTabKey) {
                    "inbox" -> "待我审批（共 $totalCount 条）"
                    "handled" -> "我已处理（共 $totalCount 条）"
                    else -> "我发起的（共 $totalCount 条）"
                },
                onRefresh = { loadPage(1, false) }
            )
        },
        floatingActionButton = {
            if (capabilities.canSubmitApprovals && hasSubmittableKinds) {
                // The button appears only when the user may submit and at least one plant has
                // enabled kinds.
                ExtendedFloatingActionButton(
                    text = ApprovalsScreenSingletons.createText,
                    icon = ApprovalsScreenSingletons.createIcon,
                    onClick = onOpenCreate,
                    containerColor = MesColors.primary,
                    contentColor = Color.White
                )
            }
        },
        containerColor = MesColors.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // With a single tab the tab row is hidden.
            if (tabs.size > 1) {
                TabRow(
                    selectedTabIndex = tabIndex,
                    containerColor = MesColors.surface,
                    contentColor = MesColors.primary
                ) {
                    // Selecting a tab changes currentTabKey, which restarts the LaunchedEffect
                    // above.
                    tabs.forEachIndexed { index, pair ->
                        Tab(
                            selected = tabIndex == index,
                            onClick = { tabIndex = index },
                            text = { Text(pair.second, fontWeight = FontWeight.SemiBold) }
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = searchInput,
                    onValueChange = { searchInput = it },
                    modifier = Modifier.weight(1f),
                    placeholder = ApprovalsScreenSingletons.searchHintText,
                    leadingIcon = ApprovalsScreenSingletons.searchIcon,
                    singleLine = true
                )
                // Because of trim, " abc " and "abc" commit the same query.
                TextButton(onClick = { activeQuery = searchInput.trim() }, content = ApprovalsScreenSingletons.searchButtonText)
            }

            // The full-screen loader appears only when there is nothing to show yet; a refresh
            // with rows already present keeps the list visible. Returning here skips the list
            // entirely.
            if (loading && approvals.isEmpty()) {
                LoadingView("正在加载审批列表...")
                return@Scaffold
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The error banner is the first list item, so it scrolls with the rows. Its retry
                // reloads page 1 with the current query.
                if (!errorMessage.isNullOrBlank()) {
                    item {
                        FeedbackBanner(
                            message = errorMessage!!,
                            isError = true,
                            actionLabel = "重试",
                            onAction = { loadPage(1, false) }
                        )
                    }
                }

                // The empty card appears only once loading has finished, so it never flashes
                // during the first fetch.
                if (approvals.isEmpty() && !loading) {
                    item {
                        EmptyStateCard(
                            title = when {
                                currentTabKey == "inbox" -> "暂无待我审批单据"
                                currentTabKey == "handled" -> "暂无已处理记录"
                                else -> "暂未发起过申请"
                            },
                            message = when {
                                // A committed query takes priority over the tab, so any tab with
                                // no search results shows the no-match text.
                                activeQuery.isNotBlank() -> "未找到匹配「$activeQuery」的审批单。"
                                currentTabKey == "inbox" -> "有新的审批单流转到您时会显示在此处。"
                                else -> "可点击右下角发起请假、加班或补卡申请。"
                            },
                            actionLabel = if (capabilities.canSubmitApprovals && hasSubmittableKinds && currentTabKey == "submitted") "发起申请" else null,
                            onAction = if (capabilities.canSubmitApprovals && hasSubmittableKinds && currentTabKey == "submitted") onOpenCreate else null
                        )
                    }
                }

                // Rows are keyed by id, which relies on the distinctBy merge in loadPage to keep
                // ids unique.
                items(approvals.size, key = ApprovalsItemsKey({ (it as ApprovalDto).id }, approvals), contentType = ApprovalsItemsContentType(approvalsItemsNoContentType, approvals)) {
                    ApprovalsItemContent(approvals, onOpenDetail)(this, it)
                }

                if (hasMore) {
                    item {
                        // The button stays disabled while an append is running, so repeated taps
                        // cannot request the same next page twice.
                        OutlinedButton(
                            onClick = { loadPage(currentPage + 1, true) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp),
                            enabled = !loadingMore
                        ) {
                            Text(
                                if (loadingMore) {
                                    "正在加载更多..."
                                } else {
                                    "加载更多（已显示 ${approvals.size} / $totalCount）"
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ApprovalCard(approval: ApprovalDto, onClick: () -> Unit) {
    // amount arrives as a string, and unparsable text counts as 0, which hides the amount line.
    // For example, "12.50" is shown, while "0" and "abc" are not. The line prints the raw string,
    // not the parsed value.
    val amount = approval.amount.toDoubleOrNull() ?: 0.0
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, MesColors.border)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${approval.kindLabel} · ${approval.docNo}",
                    color = MesColors.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                ApprovalStatusPill(status = approval.status, label = approval.statusLabel)
            }
            Text(approval.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (amount > 0) {
                Text(
                    "金额：¥${approval.amount}",
                    color = MesColors.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The summary line appears only when the text is present and not blank.
            approval.payloadSummary?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MesColors.textPrimary, fontSize = 14.sp)
            }
            // The source line needs a non-blank source number; the type label is printed in front
            // of it.
            approval.source?.no?.takeIf { it.isNotBlank() }?.let { sourceNo ->
                Text(
                    "来源：${approval.source.typeLabel} $sourceNo",
                    color = MesColors.info,
                    fontSize = 12.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The requester and plant are joined with " · ". With no requester but a plant,
                // the text begins with the separator, as in " · " followed by the plant name; with
                // neither, it is empty.
                Text(
                    buildString {
                        approval.requester?.let { append("申请人：${it.name}") }
                        approval.plant?.let { append(" · ${it.name}") }
                    },
                    color = MesColors.textSecondary,
                    fontSize = 12.sp
                )
                Text(
                    approval.currentStepLabel,
                    color = MesColors.textMuted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

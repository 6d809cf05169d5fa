/*
 * Shows a tabbed hub of business lists (expense claims, purchase orders, sales orders, a staff
 * directory and notices), with one tab for each area the user's capabilities allow. The composable
 * keeps one state list per area plus shared loading and error flags. Choosing a tab changes
 * currentKey, which starts loadCurrent. loadCurrent runs the matching repository call in the
 * screen's coroutine scope and writes the result back through setter lambdas. The body then
 * renders only the list for the current key, followed by a fixed footer.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BusinessHubScreen(
    repository: MesRepository,
    capabilities: UserCapabilitiesDto,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each entry pairs a stable key, used for loading and rendering, with a display label. The
    // list is rebuilt only when capabilities change. For example, sales plus office collaboration
    // gives ["sales", "directory", "knowledge"], so index 0 is sales.
    val tabs = remember(capabilities) {
        buildList {
            if (capabilities.canViewExpenses) add("expenses" to "报销")
            if (capabilities.canViewPurchasing) add("purchasing" to "采购")
            if (capabilities.canViewSales) add("sales" to "销售")
            if (capabilities.canViewOfficeCollab) {
                add("directory" to "通讯录")
                add("knowledge" to "制度")
            }
        }
    }
    // Selection resets whenever the available tabs change
    var selectedTab by remember(tabs) { mutableIntStateOf(0) }
    // Starts true so the first frame shows the loading view until the first load for the initial
    // tab finishes.
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Each area keeps its own list, so switching tabs leaves the other lists in place. A failed
    // load sets only errorMessage and keeps the previous entries.
    var expenses by remember { mutableStateOf<List<ExpenseClaimDto>>(emptyList()) }
    var purchaseOrders by remember { mutableStateOf<List<PurchaseOrderSummaryDto>>(emptyList()) }
    var salesOrders by remember { mutableStateOf<List<SalesOrderSummaryDto>>(emptyList()) }
    var directory by remember { mutableStateOf<List<OfficeDirectoryItemDto>>(emptyList()) }
    var knowledge by remember { mutableStateOf<List<OfficeKnowledgeItemDto>>(emptyList()) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Gives an empty key when there are no tabs or the index is out of range. The blank key
    // matches no branch below, and the effect skips loading for it.
    val currentKey = tabs.getOrNull(selectedTab)?.first.orEmpty()
    // Recreated on every composition, so it always captures the current tab's key. It serves the
    // initial load, the top-bar refresh action and the error banner's retry.
    val reload = {
        loadCurrent(
            scope = scope,
            currentKey = currentKey,
            repository = repository,
            loading = { loading = it },
            errorMessage = { errorMessage = it },
            expenses = { expenses = it },
            purchaseOrders = { purchaseOrders = it },
            salesOrders = { salesOrders = it },
            directory = { directory = it },
            knowledge = { knowledge = it },
        )
    }
    // Restarts only when the key changes. The load runs in the screen's scope, not in this effect,
    // so switching tabs does not cancel it, and its result still lands in that tab's own list.
    LaunchedEffect(currentKey) { if (currentKey.isNotBlank()) reload() }
    Scaffold(
        topBar = { MesTopBar("协同与业务中心", "费用报销、采购、销售与办公服务", onBack, reload) },
        containerColor = MesColors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The tab row appears only when the user can see at least one area.
            if (tabs.isNotEmpty()) {
                TabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = MesColors.surface,
                    contentColor = MesColors.primary,
                ) {
                    tabs.forEachIndexed { index, tab ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = {
                                Text(
                                    text = tab.second,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            },
                        )
                    }
                }
            }
            // Returning from the Column skips the list while loading but keeps the tab row, so the
            // user can still switch tabs.
            if (loading) {
                LoadingView("正在加载数据...")
                return@Column
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (!notice.isNullOrBlank()) item { FeedbackBanner(message = notice!!, isError = false) }
                // The error banner sits above the list content. Its retry reruns the load for the
                // tab currently selected.
                if (!errorMessage.isNullOrBlank()) item { FeedbackBanner(message = errorMessage!!, isError = true, actionLabel = "重试", onAction = reload) }
                when (currentKey) {
                    "expenses" -> {
                        // The empty state is a separate item. items() on an empty list adds
                        // nothing, so exactly one of the two shows. A failed first load shows both
                        // this and the error banner.
                        if (expenses.isEmpty()) item { EmptyState("暂无报销记录", "本周期内没有报销单据。", null, null) }
                        // Item keys are ids, and LazyColumn requires them to be unique within one
                        // list. take(10) keeps the first ten characters, for example the date part
                        // of an ISO timestamp, or the whole string if it is shorter.
                        items(expenses, key = { it.id }) { claim ->
                            ListTile(title = claim.reason, subtitle = "${claim.claimNo} · ${claim.createdAt.take(10)}", trailing = formatAmount(claim.amount))
                        }
                    }
                    "sales" -> {
                        if (salesOrders.isEmpty()) item { EmptyState("暂无销售订单", "当前账号目前没有关联销售记录。", null, null) }
                        // Falls back to the creation date prefix when the order has no due date.
                        // Mould numbers are joined with " / ".
                        items(salesOrders, key = { it.id }) { order ->
                            ListTile(title = "${order.soNo} · ${order.customerName}", subtitle = "模号：${order.mouldNumbers.joinToString(" / ")} · ${order.dueDate ?: order.createdAt.take(10)}", trailing = formatAmount(order.totalAmount))
                        }
                    }
                    "purchasing" -> {
                        if (purchaseOrders.isEmpty()) item { EmptyState("暂无采购订单", "当前账号目前没有关联采购记录。", null, null) }
                        items(purchaseOrders, key = { it.id }) { order ->
                            ListTile(title = "${order.poNo} · ${order.supplierName}", subtitle = "模具：${order.mouldNumbers.joinToString(" / ")} · ${order.expectedDate ?: order.createdAt.take(10)}", trailing = formatAmount(order.totalAmount))
                        }
                    }
                    "directory" -> {
                        if (directory.isEmpty()) item { EmptyState("暂无联系人结果", "换个关键词再搜索一次。", null, null) }
                        items(directory, key = { it.id }) { item ->
                            ListTile(title = item.userName, subtitle = buildString {
                                append(item.positionTitle)
                                if (item.degPh.isNotBlank()) append(" · ${item.degPh}")
                                if (item.onlineStatus.isNotBlank()) append(" · ${item.onlineStatus}")
                                if (!item.presenceDetail.isNullOrBlank()) {
                                    append("\n")
                                    append(item.presenceDetail.take(50))
                                }
                            }, trailing = item.departmentName)
                        }
                    }
                    "knowledge" -> {
                        // Pinned entries show a different trailing label from other entries.
                        if (knowledge.isEmpty()) item { EmptyState("暂无制度公告", "当前没有可查看的公告与文档。", null, null) }
                        items(knowledge, key = { it.id }) { entry ->
                            ListTile(title = "${entry.noticeNo} · ${entry.title}", subtitle = "${entry.category} · ${entry.departmentName} · ${entry.noticeDate.take(10)}", trailing = if (entry.isPinned) "置顶" else "查看")
                        }
                    }
                }
                // The footer is the last item on every tab, including empty and error states.
                item {
                    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("现场互动以搜索、催办、呼叫为主；审批写操作暂留在 Web / 后台。", color = MesColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
                        Text("移动端不内置推送实现，审批反馈需在办理前停留并确认。", color = MesColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
                        Text("reason: 安装包未打入通知/语音 SDK；真机验证需人工。", color = MesColors.warning, fontSize = 11.sp, lineHeight = 16.sp)
                        Text("health-flag: push_notifications=missing", color = MesColors.textMuted, fontSize = 11.sp)
                        Text("health-flag: voice_annotation=missing", color = MesColors.textMuted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Takes setter lambdas rather than state objects because the screen's values are delegated local
 * variables. It first sets loading and clears the error, then calls only the repository method for
 * the given key. Success replaces that area's list; an error sets the message and leaves the list
 * as it was. An unknown or blank key makes no request and just switches loading on and off.
 */
private fun loadCurrent(
    scope: CoroutineScope,
    currentKey: String,
    repository: MesRepository,
    loading: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    expenses: (List<ExpenseClaimDto>) -> Unit,
    purchaseOrders: (List<PurchaseOrderSummaryDto>) -> Unit,
    salesOrders: (List<SalesOrderSummaryDto>) -> Unit,
    directory: (List<OfficeDirectoryItemDto>) -> Unit,
    knowledge: (List<OfficeKnowledgeItemDto>) -> Unit,
) {
    scope.launch {
        loading(true)
        errorMessage(null)
        when (currentKey) {
            "expenses" -> when (val result = repository.listExpenseClaims()) {
                is ApiResult.Success -> expenses(result.data)
                is ApiResult.Error -> errorMessage(result.message)
            }
            "purchasing" -> when (val result = repository.listPurchaseOrders()) {
                is ApiResult.Success -> purchaseOrders(result.data)
                is ApiResult.Error -> errorMessage(result.message)
            }
            "sales" -> when (val result = repository.listSalesOrders()) {
                is ApiResult.Success -> salesOrders(result.data)
                is ApiResult.Error -> errorMessage(result.message)
            }
            "directory" -> when (val result = repository.searchDirectory()) {
                is ApiResult.Success -> directory(result.data)
                is ApiResult.Error -> errorMessage(result.message)
            }
            "knowledge" -> when (val result = repository.listKnowledge()) {
                is ApiResult.Success -> knowledge(result.data)
                is ApiResult.Error -> errorMessage(result.message)
            }
        }
        // Runs after either result branch, so the loading view clears whether the request
        // succeeded or returned an error.
        loading(false)
    }
}

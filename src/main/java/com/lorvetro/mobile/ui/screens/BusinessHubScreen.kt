/*
 * Shows a tabbed hub of business lists (expense claims, purchase orders, sales orders, a staff
 * directory and notices), with one tab for each area the user's capabilities allow. The composable
 * keeps one state list per area plus shared loading and error flags. Choosing a tab changes
 * currentKey, which starts loadCurrent. loadCurrent runs the matching repository call in the
 * screen's coroutine scope and writes the result into the screen's state holders. The body then
 * renders only the list for the current key, followed by a fixed footer.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.Job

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
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }
    // Each area keeps its own list, so switching tabs leaves the other lists in place. A failed
    // load sets only errorMessage and keeps the previous entries.
    val expenses = remember { mutableStateOf<List<ExpenseClaimDto>>(emptyList()) }
    val pos = remember { mutableStateOf<List<PurchaseOrderSummaryDto>>(emptyList()) }
    val sos = remember { mutableStateOf<List<SalesOrderSummaryDto>>(emptyList()) }
    val directory = remember { mutableStateOf<List<OfficeDirectoryItemDto>>(emptyList()) }
    val knowledge = remember { mutableStateOf<List<OfficeKnowledgeItemDto>>(emptyList()) }
    // The success text the approve block writes.
    val notice = remember { mutableStateOf("") }
    // The load in flight; the next load cancels it, so an older tab's load cannot clear the loading
    // flag while the current tab's request is pending.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // Gives an empty key when there are no tabs or the index is out of range. The blank key
    // matches no branch below, and the effect skips loading for it.
    val currentKey = tabs.getOrNull(selectedTab)?.first.orEmpty()
    // Recreated on every composition, so it always captures the current tab's key. It serves the
    // initial load and the top-bar refresh action; the error banner's retry is its twin.
    val reload = BusinessHubLoadCurrentAction(scope, currentKey, repository, loading, errorMessage, expenses, pos, sos, directory, knowledge, loadJob)
    val retry = BusinessHubLoadCurrentRetry(scope, currentKey, repository, loading, errorMessage, expenses, pos, sos, directory, knowledge, loadJob)
    // Restarts only when the key changes. The load runs in the screen's scope, not in this effect;
    // the new tab's load cancels the one still in flight. With no tabs there is nothing to load.
    LaunchedEffect(currentKey) { if (currentKey.isNotBlank()) reload() else loading.value = false }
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
            if (loading.value) {
                LoadingView("正在加载数据...")
                return@Column
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (notice.value.isNotBlank()) item { FeedbackBanner(message = notice.value, isSuccess = true) }
                // The error banner sits above the list content. Its retry reruns the load for the
                // tab currently selected.
                if (errorMessage.value.isNotBlank()) item { FeedbackBanner(message = errorMessage.value, isError = true, actionLabel = "重试", onAction = retry) }
                when (currentKey) {
                    "expenses" -> {
                        // The empty state is a separate item. items() on an empty list adds
                        // nothing, so exactly one of the two shows. A failed first load shows both
                        // this and the error banner.
                        if (expenses.value.isEmpty()) item(content = BusinessHubScreenSingletons.emptyExpenseClaimsCard)
                        // Item keys are ids, and LazyColumn requires them to be unique within one
                        // list.
                        items(
                            expenses.value.size,
                            businessItemsKeyed(expenses.value) { (it as ExpenseClaimDto).id },
                            businessItemsContentType(expenses.value, BusinessHubItemsNoContentType),
                            ExpenseClaimItemContent(expenses.value, scope, repository, currentKey, notice, loading, errorMessage, expenses, pos, sos, directory, knowledge, loadJob),
                        )
                    }
                    "sales" -> {
                        if (sos.value.isEmpty()) item(content = BusinessHubScreenSingletons.emptySalesOrdersCard)
                        items(sos.value, key = { it.id }) { order -> HubCard { SalesOrderCardContent(order) } }
                    }
                    "purchasing" -> {
                        if (pos.value.isEmpty()) item(content = BusinessHubScreenSingletons.emptyPurchaseOrdersCard)
                        items(pos.value.size, businessItemsKeyed(pos.value) { (it as PurchaseOrderSummaryDto).id }, businessItemsContentType(pos.value, BusinessHubItemsNoContentType), PurchaseOrderItemContent(pos.value))
                    }
                    "directory" -> {
                        if (directory.value.isEmpty()) item(content = BusinessHubScreenSingletons.emptyDirectoryCard)
                        items(directory.value, key = { it.id }) { item -> HubCard { BusinessHubEmployeeCard(item).invoke(this) } }
                    }
                    "knowledge" -> {
                        if (knowledge.value.isEmpty()) item(content = BusinessHubScreenSingletons.emptyKnowledgeCard)
                        items(knowledge.value, key = { it.id }) { entry -> HubCard { BusinessHubKnowledgeCard(entry).invoke(this) } }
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
 * Takes the screen's state holders, as the refresh, retry and approve actions call it. It first sets
 * loading and clears the error, then calls only the repository method for the given key. Success
 * replaces that area's list; an error sets the message and leaves the list as it was. An unknown or
 * blank key makes no request and just switches loading on and off.
 */
internal fun loadCurrent(
    scope: CoroutineScope,
    currentKey: String,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    expenses: MutableState<List<ExpenseClaimDto>>,
    pos: MutableState<List<PurchaseOrderSummaryDto>>,
    sos: MutableState<List<SalesOrderSummaryDto>>,
    directory: MutableState<List<OfficeDirectoryItemDto>>,
    knowledge: MutableState<List<OfficeKnowledgeItemDto>>,
    loadJob: MutableState<Job?>,
) {
    scope.launchReplacing(loadJob) {
        loading.value = true
        errorMessage.value = ""
        when (currentKey) {
            "expenses" -> when (val result = repository.listExpenseClaims()) {
                is ApiResult.Success -> expenses.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "purchasing" -> when (val result = repository.listPurchaseOrders()) {
                is ApiResult.Success -> pos.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "sales" -> when (val result = repository.listSalesOrders()) {
                is ApiResult.Success -> sos.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "directory" -> when (val result = repository.searchDirectory()) {
                is ApiResult.Success -> directory.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "knowledge" -> when (val result = repository.listKnowledge()) {
                is ApiResult.Success -> knowledge.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
        }
        // Runs after either result branch, so the loading view clears whether the request
        // succeeded or returned an error.
        loading.value = false
    }
}

/** The hub's card shell: full width, 14 dp corners, surface colour and a thin border. */
@Composable
internal fun HubCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(14.dp),
    colors = CardDefaults.cardColors(containerColor = MesColors.surface),
    border = BorderStroke(1.dp, MesColors.border),
    content = content,
)

/** A purchase order's number, status, supplier, expected date and quantities. */
@Composable
internal fun PurchaseOrderCardContent(order: PurchaseOrderSummaryDto) = HubCardLines(
    "${order.docNo} · ${order.statusLabel}",
    "供应商：${order.supplierName ?: "—"} · 交期 ${order.expectedDate ?: "—"}${if (order.isOverdue) "（已逾期）" else ""}",
    "订购 ${order.orderedQty} · 已收 ${order.receivedQty} · 未收 ${order.remainingQty} · 待检 ${order.awaitingInspectionQty}",
)

/** A sales order's number, status, customer, delivery date, sign-off quantities and returns. */
@Composable
private fun SalesOrderCardContent(order: SalesOrderSummaryDto) = HubCardLines(
    "${order.docNo} · ${order.statusLabel}",
    "客户：${order.customerName ?: "—"} · 交期 ${order.deliveryDate ?: "—"}",
    "签收 ${order.acceptedQty} · 拒收 ${order.rejectedQty} · 售后 ${order.returnsCount} 单",
)

/** A bold first line and grey detail lines, padded like the other hub cards. */
@Composable
internal fun HubCardLines(title: String, vararg details: String) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = MesColors.primary, fontWeight = FontWeight.Bold)
        details.forEach { Text(it, color = MesColors.textSecondary, fontSize = 12.sp) }
    }
}

/*
 * Warehouse work in four tabs: pending receipts and issues to post, stock counts to start, count,
 * submit and review, and a lot trace by code. The screen owns the state holders; the row, card and
 * action classes beside this file write to them, and loadCurrentTab reloads the list of the tab
 * that is open. initialEntryMode picks the tab the screen opens on (0 receipts, 2 stock counts).
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.LotTraceResponseDto
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The order of these labels fixes the tab indices the rest of the file branches on: 0 receipts, 1
 * issues, 2 stock counts and 3 lot trace, which every other index falls into. initialEntryMode is
 * an index into this list.
 */
private val warehouseTabs = listOf("待入库", "待出库", "盘点", "批次追溯")

@Composable
fun WarehouseScreen(
    repository: MesRepository,
    initialEntryMode: Int,
    onBack: () -> Unit,
) {
    // Coroutines launched here are cancelled when WarehouseScreen leaves the composition, so a
    // load or post still running then is dropped.
    val scope = rememberCoroutineScope()
    // remember has no key, so initialEntryMode is read only on the first composition. A later
    // change to the argument does not move the open tab.
    val selectedTab = remember { mutableIntStateOf(initialEntryMode) }
    val receipts = remember { mutableStateOf<List<WarehouseDocumentDto>>(emptyList()) }
    val issues = remember { mutableStateOf<List<WarehouseDocumentDto>>(emptyList()) }
    val stockCounts = remember { mutableStateOf<List<StockCountDto>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // The lot code and trace result stay inside this screen and are not passed to loadCurrentTab
    // or the row classes.
    val lotCode = remember { mutableStateOf("") }
    val lotTrace = remember { mutableStateOf<LotTraceResponseDto?>(null) }
    // A new lambda is made on each recomposition. It is still correct because loadCurrentTab reads
    // selectedTab when it is called, not when the lambda is made.
    val reload = { loadCurrentTab(scope, repository, loading, errorMessage, selectedTab, receipts, issues, stockCounts) }

    // Runs once on first composition and again on every tab change. reload launches in the screen
    // scope rather than in this effect, so switching tabs does not cancel a load still in flight.
    LaunchedEffect(selectedTab.intValue) { reload() }

    Scaffold(
        topBar = { MesTopBar(title = "仓储作业", subtitle = "入库 / 出库 / 盘点 / 批次追溯", onBack = onBack, onRefresh = reload) },
        containerColor = MesColors.background,
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            TabRow(selectedTabIndex = selectedTab.intValue, containerColor = MesColors.surface, contentColor = MesColors.primary) {
                // A tab click clears both banners before the effect above reloads, so a message
                // from the old tab never shows on the new one.
                warehouseTabs.forEachIndexed { index, label ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = { selectedTab.intValue = index; successMessage.value = null; errorMessage.value = null },
                        text = { Text(label, fontWeight = FontWeight.SemiBold) },
                    )
                }
            }
            val tab = selectedTab.intValue
            // Only read for tabs 0 and 1; on tabs 2 and 3 it holds the issues list but no branch
            // uses it.
            val docs = if (tab == 0) receipts.value else issues.value
            // The full-screen loader shows only while loading with an empty list for the open tab.
            // For example, refreshing tab 1 while it already shows three issues keeps those rows
            // visible. Tab 3 never meets this condition.
            if (loading.value && ((tab < 2 && docs.isEmpty()) || (tab == 2 && stockCounts.value.isEmpty()))) {
                LoadingView(message = "正在加载仓储单据...")
            } else LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Banners are added as the first list items, so they scroll with the rows.
                successMessage.value?.let { msg -> item { FeedbackBanner(message = msg, isSuccess = true) } }
                // Retry is offered only on tabs 0 to 2; on the trace tab takeIf gives null, so the
                // error banner there has no action.
                errorMessage.value?.let { msg ->
                    item { FeedbackBanner(message = msg, isError = true, actionLabel = "重试", onAction = reload.takeIf { tab < 3 }) }
                }
                when (tab) {
                    0, 1 -> {
                        if (docs.isEmpty() && !loading.value) {
                            // The empty-state card appears only after a load has finished with no
                            // documents, so it never shows beside the loader.
                            item(content = if (tab == 0) WarehouseScreenSingletons.noPendingInboundOrders else WarehouseScreenSingletons.noPendingOutboundOrders)
                        }
                        // Rows are keyed by document id, which must be unique within the list
                        // because LazyColumn rejects duplicate keys.
                        items(docs.size, key = { docs[it].id }) { index ->
                            if (tab == 0) {
                                // The row object is rebuilt for each item on every recomposition,
                                // but the click action it makes is remembered per document.
                                // Receipts get a receipt post action and issues get an issue post
                                // action.
                                WarehouseReceiptItemContent(docs, scope, repository, busy, errorMessage, successMessage, loading, selectedTab, receipts, issues, stockCounts)(this, index)
                            } else {
                                WarehouseIssueItemContent(docs, scope, repository, busy, errorMessage, successMessage, loading, selectedTab, receipts, issues, stockCounts)(this, index)
                            }
                        }
                    }
                    // Stock counts follow the same pattern as documents: empty card after a
                    // finished empty load, then rows keyed by count id.
                    2 -> {
                        val counts = stockCounts.value
                        if (counts.isEmpty() && !loading.value) item(content = WarehouseScreenSingletons.noPendingCheckTasks)
                        items(counts.size, key = { counts[it].id }) { index ->
                            StockCountItem(counts, scope, repository, busy, successMessage, loading, errorMessage, selectedTab, receipts, issues, stockCounts)(this, index)
                        }
                    }
                    else -> {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The field writes every keystroke to lotCode, and the trace
                                // button below reads it for its enabled state.
                                OutlinedTextField(
                                    value = lotCode.value,
                                    onValueChange = { lotCode.value = it },
                                    label = WarehouseScreenSingletons.inputOrScanBatchText,
                                    singleLine = true,
                                    modifier = Modifier.weight(1f),
                                )
                                // busy is the same holder handed to the document and count rows,
                                // so it also gates this button. A code that is empty or only
                                // whitespace leaves the button disabled.
                                Button(
                                    onClick = { scope.launch { loadLotTrace(repository, busy, errorMessage, lotCode, lotTrace) } },
                                    enabled = !busy.value && lotCode.value.isNotBlank(),
                                    content = WarehouseScreenSingletons.traceButtonText,
                                )
                            }
                        }
                        // The trace result stays in memory across tab switches until the next
                        // trace replaces it.
                        val trace = lotTrace.value
                        // A result marked not found shows the server message, or a fallback that
                        // includes the searched code when the message is null.
                        if (trace != null && !trace.found) item { FeedbackBanner(message = trace.message ?: "未找到批次 ${trace.code}。") }
                        // Before the first trace, lotTrace is null, so the list is empty and only
                        // the input row shows.
                        val lots = trace?.lots.orEmpty()
                        items(lots.size, key = { lots[it].id }) { index -> LotTraceItemContent(lots)(this, index) }
                    }
                }
                // Every tab ends with the same 16 dp spacer item below its last row.
                item(content = WarehouseScreenSingletons.verticalSpacer)
            }
        }
    }
}

/** Reloads the list of the open tab (0 receipts, 1 issues, 2 stock counts; the trace tab has none). */
internal fun loadCurrentTab(
    scope: CoroutineScope,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedTab: MutableIntState,
    receipts: MutableState<List<WarehouseDocumentDto>>,
    issues: MutableState<List<WarehouseDocumentDto>>,
    stockCounts: MutableState<List<StockCountDto>>,
) {
    // The tab is read once, before launching. If the user switches tabs mid-request, the reply
    // still goes into the list of the tab that asked for it.
    val tab = selectedTab.intValue
    // The trace tab, or any index outside 0 to 2, returns without launching, so loading and the
    // error banner keep their current values.
    if (tab !in 0..2) return
    // On success the target list is replaced. On error only the message is set, so the rows from
    // the previous load stay on screen beneath the error banner.
    fun <T> show(result: ApiResult<T>, target: MutableState<T>) = when (result) {
        is ApiResult.Success -> target.value = result.data
        is ApiResult.Error -> errorMessage.value = result.message
    }
    scope.launch {
        // The error is cleared at the start, so pressing retry removes the banner until the new
        // request fails again.
        loading.value = true
        errorMessage.value = null
        when (tab) {
            // Receipts are requested with the "pending" filter and null as the second argument;
            // issues and stock counts take no arguments.
            0 -> show(repository.listWarehouseReceipts("pending", null), receipts)
            1 -> show(repository.listWarehouseIssues(), issues)
            else -> show(repository.listStockCounts(), stockCounts)
        }
        // Reset after either result, which ends the loader and lets the empty-state cards appear.
        loading.value = false
    }
}

/** One receipt or issue: header, lines with lots, and the post button while it can be posted. */
@Composable
internal fun WarehouseDocCard(doc: WarehouseDocumentDto, busy: Boolean, onClick: () -> Unit) {
    // The card shows the header, source line and item lines, then ends with a full-width post
    // button.
    Card(
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(1.dp, MesColors.border),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(doc.docNo, color = MesColors.primary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Only the status "posted" gets the success colours; every other status, including
                // unknown ones, uses the warning colours.
                if (doc.status == "posted") StatusPill(doc.statusLabel, MesColors.success, MesColors.successBg)
                else StatusPill(doc.statusLabel, MesColors.warning, MesColors.warningBg)
            }
            // A null warehouse name prints as an empty string after the separator, while source
            // number and posting date below fall back to "-".
            Text("${doc.businessTypeLabel} · ${doc.warehouseName ?: ""}", color = MesColors.textSecondary, fontSize = 13.sp)
            Text("来源：${doc.sourceNo ?: "-"} · 过账日期：${doc.postingDate ?: "-"}", color = MesColors.textMuted, fontSize = 12.sp)
            for (line in doc.items) {
                // One line per item. A null lot code prints placeholder text instead, so lines not
                // yet given a lot still show one.
                Text(
                    "${line.lineNo}. ${line.productDisplayName}  ${line.quantity} ${line.unitName} · 批次 ${line.lotCode ?: "过账时生成"} ${line.qualityStatusLabel}",
                    fontSize = 13.sp,
                )
            }
            doc.remark?.let { Text("备注：$it", color = MesColors.textMuted, fontSize = 12.sp) }
            // The button is enabled only when the document reports canPost and no other action
            // holds busy. Posted documents keep the button but disabled.
            Button(onClick = onClick, enabled = doc.canPost && !busy, modifier = Modifier.fillMaxWidth()) {
                // Only direction "issue" gets the issue-post label; any other direction gets the
                // receipt-post label.
                Text(if (doc.direction == "issue") "出库过账" else "入库过账")
            }
        }
    }
}

/*
 * Shows a tabbed list of quality inspection orders from MesRepository and lets the user record an
 * inspection result for one of them in a dialog. All state lives in remembered Compose state. The
 * selected tab picks the status filter, and refresh() reloads the list for that status. A card's
 * button copies its item into selectedItem, which opens the dialog. Submitting sends the parsed
 * quantities with a per-dialog request id; on success it closes the dialog and reloads the list,
 * and on failure the message appears in the list banner while the dialog stays open.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Whole screen as one composable; repository does all network work, and onBack is handed unchanged
 * to the top bar's back action.
 */
@Composable
fun IncomingInspectionsScreen(
    repository: MesRepository,
    onBack: () -> Unit
) {
    // Scope tied to this composable, used for both loading and submitting so button callbacks can
    // start suspend calls.
    val scope                         = rememberCoroutineScope()
    // Each pair maps the status value sent to the repository to its tab label; the index in this
    // list is what selectedTab stores.
    val statusTabs                    = remember { listOf("open" to "待检验", "completed" to "已完成") }
    var selectedTab by remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf<List<IncomingInspectionDto>>(emptyList()) }
    // Starts true so the first frame shows the loading view instead of the empty-state card before
    // the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var infoMessage by remember { mutableStateOf<String?>(null) }
    // Non-null means the record dialog is open for this item; setting it back to null closes the
    // dialog.
    var selectedItem by remember { mutableStateOf<IncomingInspectionDto?>(null) }
    var quantity by remember { mutableStateOf("") }
    var qualifiedQty by remember { mutableStateOf("0") }
    var defectReason by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    // Regenerated every time the dialog is opened, so repeated submits from one opening share an
    // id and a new opening gets a fresh one.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Recomputed on each recomposition; selectedTab 1 gives "completed", which both refresh() and
    // the LaunchedEffect key read.
    val status = statusTabs[selectedTab].first

    // Reads the current status when called and writes items, loading and errorMessage from the
    // coroutine. On error the previous items are kept, so stale rows stay visible under the error
    // banner.
    fun refresh() {
        scope.launch {
            loading = true
            errorMessage = null
            val result = repository.listIncomingInspections(status = status)
            when (result) {
                is ApiResult.Success -> {
                    items = result.data
                    loading = false
                }
                is ApiResult.Error -> {
                    errorMessage = result.message
                    loading = false
                }
            }
        }
    }

    // Runs on first composition and again whenever the tab changes the status. The fetch itself is
    // launched in the screen scope, not in the effect's own scope.
    LaunchedEffect(status) { refresh() }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "质量检验队列",
                subtitle = "来料 / 成品 / 出库 / 退货 / 复检 / 外协",
                onBack = onBack,
                onRefresh = { refresh() }
            )
        },
        containerColor = MesColors.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = MesColors.surface,
                contentColor = MesColors.primary
            ) {
                // The status half of each pair is ignored here; only the label is shown, and the
                // click stores the tab's index.
                statusTabs.forEachIndexed { index, (_, label) ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        text = { Text(label, fontWeight = FontWeight.SemiBold) }
                    )
                }
            }

            // The full-screen loading view shows only when there is nothing to display yet; a
            // reload with rows already present keeps the list on screen.
            if (loading && items.isEmpty()) {
                LoadingView(message = "正在加载质量检验单...")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Banners go at the top of the list so success and error messages scroll with
                    // the cards.
                    if (!infoMessage.isNullOrBlank()) {
                        item {
                            FeedbackBanner(message = infoMessage!!, isError = false)
                        }
                    }
                    if (!errorMessage.isNullOrBlank()) {
                        item {
                            FeedbackBanner(
                                message = errorMessage!!,
                                isError = true,
                                actionLabel = "重试",
                                onAction = { refresh() }
                            )
                        }
                    }
                    // The empty-state card is held back while loading so it does not flash during
                    // a fetch.
                    if (items.isEmpty() && !loading) {
                        item {
                            ModuleSectionCard(title = "暂无质量检验单", subtitle = "刷新列表或确认是否有待检验项目。") {
                                Text("当前过滤条件下暂无数据，可调整上方选项卡。")
                            }
                        }
                    }
                    // Rows are keyed by id, so each id must be unique in the list, since
                    // LazyColumn rejects duplicate keys. Stable keys also keep row state in place
                    // across refreshes.
                    items(items, key = { it.id }) { item ->
                        ModuleSectionCard(
                            title = "${item.docNo} · ${item.sourceKindLabel}",
                            subtitle = item.productDisplayName,
                            accentText = when (item.qualityStatus) {
                                "qualified" -> "合格"
                                "defective" -> "不合格"
                                "partial" -> "半合格"
                                else -> item.qualityStatus ?: "-"
                            }
                        ) {
                            // Fields flagged as outsource or reinspection add extra rows, so cards
                            // can differ in height.
                            InfoRow("批次/物料", item.batchNo)
                            InfoRow("产品编号", item.productCode.ifBlank { "-" })
                            InfoRow("待检/源单", "待检 ${item.remainingQty} ${item.unitName} / 源单 ${item.sourceQty} ${item.unitName}")
                            InfoRow("站点/供应商", "${item.stageName} / ${item.supplierName}")
                            if (item.sourceDocNo.isNotBlank()) {
                                InfoRow("来源单号", item.sourceDocNo)
                            }
                            if (item.isOutsource) {
                                InfoRow("质量判定", "退料 ${item.qualifiedReturnQty} / 报废 ${item.defectiveScrapQty}")
                            }
                            if (item.isReinspection) {
                                InfoRow("复检次数", item.reinspectionNo.toString())
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Opens the dialog with both quantity fields filled from remainingQty;
                            // for example, remainingQty 40.0 fills both with "40.0". Defect reason
                            // and remark are cleared, and a new request id is drawn.
                            Button(
                                onClick = {
                                    selectedItem = item
                                    quantity = item.remainingQty.toString()
                                    qualifiedQty = item.remainingQty.toString()
                                    defectReason = ""
                                    remark = ""
                                    requestId = UUID.randomUUID().toString()
                                },
                                enabled = item.canRecord,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The button stays visible but disabled when canRecord is false,
                                // with a label saying why.
                                Text(if (item.canRecord) "记录检验" else "待检验数量为 0")
                            }
                        }
                    }
                    item { Spacer(modifier = Modifier.height(96.dp)) }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever selectedItem is non-null. Tapping
    // outside it or pressing back closes it, except while a submit is running.
    selectedItem?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!submitting) selectedItem = null },
            title = { Text("${item.docNo} · ${item.sourceKindLabel}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${item.productDisplayName} · 待检 ${item.remainingQty} ${item.unitName}", color = MesColors.primary, fontSize = 13.sp)
                    // Input is kept as raw text; it is only turned into numbers at submit time, so
                    // partly typed values such as "12." are allowed.
                    OutlinedTextField(
                        value = quantity,
                        onValueChange = { quantity = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("检验数量") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(
                        value = qualifiedQty,
                        onValueChange = { qualifiedQty = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("合格数量") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    if ((qualifiedQty.toDoubleOrNull() ?: 0.0) > 0.0) {
                        OutlinedTextField(
                            value = defectReason,
                            onValueChange = { defectReason = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("缺陷原因（如有）") }
                        )
                    }
                    OutlinedTextField(
                        value = remark,
                        onValueChange = { remark = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val dto = item
                        scope.launch {
                            // Disables the confirm and cancel buttons and blocks dismissal until
                            // the request returns, so the same form is not sent twice at once.
                            submitting = true
                            errorMessage = null
                            // Blank or non-numeric text becomes 0.0; for example, "abc" sends qty
                            // 0.0, while "12.5" sends 12.5.
                            val qty = quantity.toDoubleOrNull() ?: 0.0
                            val qualQty = qualifiedQty.toDoubleOrNull() ?: 0.0
                            // Blank optional text fields are sent as null, not as empty strings.
                            val reason = defectReason.ifBlank { null }
                            // The call uses the item captured when the dialog was opened, along
                            // with the request id drawn then.
                            val result = repository.recordIncomingInspection(
                                sourceKind = dto.kind,
                                sourceId = dto.sourceId,
                                qty = qty,
                                qualifiedQty = qualQty,
                                defectReason = reason,
                                clientRequestId = requestId,
                                remark = remark.ifBlank { null }
                            )
                            when (result) {
                                is ApiResult.Success -> {
                                    val donePayload = result.data
                                    // The remaining quantity shown comes from the server's
                                    // response, not from local arithmetic on the entered values.
                                    infoMessage = "已记录，待检 ${donePayload.remainingQty}"
                                    selectedItem = null
                                    // Closes the dialog first and then reloads the list for the
                                    // current tab, so the card shows the updated quantities.
                                    refresh()
                                }
                                is ApiResult.Error -> {
                                    // On error the dialog stays open with its inputs intact, and
                                    // the message appears in the list banner behind it.
                                    errorMessage = result.message
                                }
                            }
                            // Reset on both branches, so the dialog buttons work again after a
                            // failure.
                            submitting = false
                        }
                    },
                    enabled = !submitting && item.canRecord
                ) {
                    Text("提交")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { selectedItem = null },
                    enabled = !submitting
                ) {
                    Text("取消")
                }
            }
        )
    }
}

/*
 * Shows a tabbed list of quality inspection orders from MesRepository and lets the user record an
 * inspection result for one of them in a dialog. All state lives in remembered Compose state. The
 * selected tab picks the status filter, and loadList reloads the list for that status. A card (or
 * its button) copies its item into activeIns, which opens the dialog. Submitting sends the entered
 * quantities with a per-dialog idempotency key; on success it closes the dialog and reloads the
 * list, and on failure the message appears in the list banner while the dialog stays open.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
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
    val items = remember { mutableStateOf<List<IncomingInspectionDto>>(emptyList()) }
    // Starts true so the first frame shows the loading view instead of the empty-state card before
    // the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // Non-null means the record dialog is open for this item; setting it back to null closes the
    // dialog.
    val activeIns = remember { mutableStateOf<IncomingInspectionDto?>(null) }
    val rejectedQty = remember { mutableStateOf("0") }
    val acceptedQty = remember { mutableStateOf("") }
    val rejectReason = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    // Regenerated every time the dialog is opened, so repeated submits from one opening share a
    // key and a new opening gets a fresh one.
    val idempotencyKey = remember { mutableStateOf("") }
    // The list load in flight; the next load cancels it, so an older tab's rows never replace the
    // current ones.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // Recomputed on each recomposition; selectedTab 1 gives "completed", which both loadList and
    // the LaunchedEffect key read.
    val status = statusTabs[selectedTab].first

    // Runs on first composition and again whenever the tab changes the status. The fetch itself is
    // launched in the screen scope, not in the effect's own scope, and the next load cancels it.
    LaunchedEffect(status) { loadList(scope, repository, status, loading, errorMessage, items, loadJob) }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "质量检验队列",
                subtitle = "来料 / 成品 / 出库 / 退货 / 复检 / 外协",
                onBack = onBack,
                onRefresh = IncomingLoadListAction(scope, repository, status, loading, errorMessage, items, loadJob)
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
            if (loading.value && items.value.isEmpty()) {
                LoadingView(message = "正在加载质量检验单...")
            } else {
                val listState = rememberBannerListState(successMessage.value, errorMessage.value)
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Banners go at the top of the list so success and error messages scroll with
                    // the cards.
                    if (!successMessage.value.isNullOrBlank()) {
                        item {
                            FeedbackBanner(message = successMessage.value!!, isError = false)
                        }
                    }
                    if (!errorMessage.value.isNullOrBlank()) {
                        item {
                            FeedbackBanner(
                                message = errorMessage.value!!,
                                isError = true,
                                actionLabel = "重试",
                                onAction = IncomingRetryLoadListAction(scope, repository, status, loading, errorMessage, items, loadJob)
                            )
                        }
                    }
                    // The empty-state card is held back while loading so it does not flash during
                    // a fetch.
                    if (items.value.isEmpty() && !loading.value) {
                        item(content = IncomingInspectionsScreenSingletons.emptyInspectionsCard)
                    }
                    // Rows are keyed by id, so each id must be unique in the list, since
                    // LazyColumn rejects duplicate keys. Stable keys also keep row state in place
                    // across refreshes. Tapping a card or its button opens the dialog with the
                    // accepted quantity filled from remainingQty and a new idempotency key.
                    items(items.value.size, key = { items.value[it].id }) { idx ->
                        IncomingInspectionItemContent(items.value, activeIns, acceptedQty, rejectedQty, rejectReason, remark, idempotencyKey)(this, idx)
                    }
                    item(content = IncomingInspectionsScreenSingletons.spacerItem)
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever activeIns is non-null. Tapping
    // outside it or pressing back closes it, except while a submit is running.
    activeIns.value?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) activeIns.value = null },
            title = { Text("${item.docNo} · ${item.sourceKindLabel}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${item.productDisplayName} · 待检 ${item.remainingQty} ${item.unitName}", color = MesColors.primary, fontSize = 13.sp)
                    // Input is kept as raw text; it is only turned into numbers by the server, so
                    // partly typed values such as "12." are allowed.
                    OutlinedTextField(
                        value = acceptedQty.value,
                        onValueChange = { acceptedQty.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = IncomingInspectionsScreenSingletons.acceptedQtyLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(
                        value = rejectedQty.value,
                        onValueChange = { rejectedQty.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = IncomingInspectionsScreenSingletons.rejectedQtyLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    if ((rejectedQty.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                        OutlinedTextField(
                            value = rejectReason.value,
                            onValueChange = { rejectReason.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = IncomingInspectionsScreenSingletons.rejectReasonLabel
                        )
                    }
                    OutlinedTextField(
                        value = remark.value,
                        onValueChange = { remark.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = IncomingInspectionsScreenSingletons.remarkLabel,
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                // The busy flag disables the confirm and cancel buttons and blocks dismissal until
                // the request returns, so the same form is not sent twice at once. On error the
                // dialog stays open with its inputs and key, and the message appears in the list
                // banner behind it.
                TextButton(
                    onClick = {
                        scope.launch {
                            recordIncomingInspectionAndReload(
                                repository, item, busy, errorMessage, idempotencyKey, acceptedQty, rejectedQty,
                                rejectReason, remark, activeIns, successMessage, scope, status, loading, items, loadJob,
                            )
                        }
                    },
                    enabled = !busy.value && item.canRecord,
                    content = IncomingInspectionsScreenSingletons.confirmButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { activeIns.value = null },
                    enabled = !busy.value,
                    content = IncomingInspectionsScreenSingletons.cancelButtonText
                )
            }
        )
    }
}

/**
 * Loads the incoming inspections of one status tab into items, cancelling the load that loadJob
 * still holds. On error the previous items are kept, so stale rows stay visible under the error
 * banner.
 */
internal fun loadList(
    scope: CoroutineScope,
    repository: MesRepository,
    currentStatus: String,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    items: MutableState<List<IncomingInspectionDto>>,
    loadJob: MutableState<Job?>,
) {
    scope.launchReplacing(loadJob) {
        loading.value = true
        errorMessage.value = null
        when (val result = repository.listIncomingInspections(status = currentStatus)) {
            is ApiResult.Success -> {
                items.value = result.data
                loading.value = false
            }
            is ApiResult.Error -> {
                errorMessage.value = result.message
                loading.value = false
            }
        }
    }
}

/**
 * IncomingInspectionsScreen 中呼叫 loadList 的動作
 */
internal class IncomingLoadListAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.lorvetro.mobile.data.repository.MesRepository,
    private val currentStatus: String, 
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val items: androidx.compose.runtime.MutableState<List<com.lorvetro.mobile.data.model.IncomingInspectionDto>>,
    private val loadJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>
) : () -> Unit {
    /**
     * Every call passes the same captured values, so the status stays the one given at
     * construction; another status needs a new instance.
     */
    override fun invoke() {
        loadList(scope, repository, currentStatus, loading, errorMessage, items, loadJob)
    }
}

/**
 * A list state that scrolls back to the top when one of [banners] appears: rows keep their place by
 * key, so a new banner would otherwise sit above the viewport.
 */
@Composable
internal fun rememberBannerListState(vararg banners: String?): LazyListState {
    val listState = rememberLazyListState()
    LaunchedEffect(*banners) { if (banners.any { it != null }) listState.scrollToItem(0) }
    return listState
}

/*
 * Shows a board of production exceptions, split into tabs whose query scope ("open", "mine" or
 * "all") depends on the user's capabilities. loadList fetches the selected scope's list from the
 * repository into remembered state, and LaunchedEffect reruns it whenever the scope
 * changes. The list, the banners and the detail dialog all read and write the same remembered
 * state. For a resolvable exception, the dialog collects resolution text, submits it through
 * resolveExceptionAction, which reloads the list so it shows the new status.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.KeyValueRow
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ExceptionsScreen(
    repository: MesRepository,
    capabilities: UserCapabilitiesDto,
    onBack: () -> Unit,
    onOpenTaskDetail: (Long) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Rebuilt only when capabilities change. "mine" is always present, and the other two tabs need
    // either the resolve or the view flag. A user with neither flag gets the single list ["mine"],
    // and the tab row below is then hidden.
    val tabs = remember(capabilities) {
        buildList {
            if (capabilities.canResolveExceptions || capabilities.canViewExceptions) {
                add("open" to "班组待处理")
            }
            add("mine" to "我上报的")
            if (capabilities.canResolveExceptions || capabilities.canViewExceptions) {
                add("all" to "全部记录")
            }
        }
    }
    // Keyed on tabs so that a new tab list resets the selection to the first tab instead of
    // keeping an index that may now point at a different scope.
    var tabIndex by remember(tabs) { mutableIntStateOf(0) }
    // Not cleared when the scope changes, so the previous tab's rows stay visible until the new
    // load replaces them.
    // The holders are handed to the list, load and resolve actions; the delegates read them here.
    val itemsState = remember { mutableStateOf(listOf<ProductionExceptionSummaryDto>()) }
    val items by itemsState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val selectedState = remember { mutableStateOf<ProductionExceptionSummaryDto?>(null) }
    var selected by selectedState
    // A single draft shared by every card and by the dialog; selecting an exception empties it.
    val resolutionState = remember { mutableStateOf("") }
    var resolutionText by resolutionState
    // The list load in flight; the next load cancels it, so another scope's rows never land under
    // the selected tab.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // Query scope of the selected tab, falling back to "mine" when the index is out of range
    val currentScope = tabs.getOrNull(tabIndex)?.first ?: "mine"

    // currentScope is the value from the composition that created this load().
    fun load() = loadList(scope, repository, currentScope, loadingState, errorState, itemsState, loadJob)

    // Runs on first composition and whenever the scope string changes. Tapping the tab that is
    // already selected does not reload; the top bar refresh and the retry action call load()
    // directly.
    LaunchedEffect(currentScope) { load() }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "生产异常看板",
                subtitle = "班组待处理与上报回看",
                onBack = onBack,
                onRefresh = LoadListAction(scope, repository, currentScope, loadingState, errorState, itemsState, loadJob)
            )
        },
        containerColor = MesColors.background
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // With only the "mine" tab there is nothing to switch to, so no tab row is drawn.
            if (tabs.size > 1) {
                TabRow(
                    selectedTabIndex = tabIndex,
                    containerColor = MesColors.surface,
                    contentColor = MesColors.primary
                ) {
                    tabs.forEachIndexed { index, (_, label) ->
                        Tab(
                            selected = tabIndex == index,
                            onClick = { tabIndex = index },
                            text = { Text(label, fontWeight = FontWeight.SemiBold) }
                        )
                    }
                }
            }

            // The full-screen spinner appears only while the list is empty, and return@Scaffold
            // skips the list entirely. A refresh over existing rows keeps showing them.
            if (loading && items.isEmpty()) {
                LoadingView("正在加载生产异常...")
                return@Scaffold
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Only a successful resolve assigns message, so the confirmation stays visible
                // through later reloads until the next success replaces it.
                if (!message.isNullOrBlank()) {
                    item { FeedbackBanner(message = message!!, isSuccess = true) }
                }
                // Shows both load failures and resolve failures, because the dialog writes to the
                // same error state. Retry always reloads the current scope.
                if (!error.isNullOrBlank()) {
                    item {
                        FeedbackBanner(
                            message = error!!,
                            isError = true,
                            actionLabel = "重试",
                            onAction = RetryLoadListAction(scope, repository, currentScope, loadingState, errorState, itemsState, loadJob)
                        )
                    }
                }
                // Shown only after loading finishes, so an empty list is not reported while a
                // request is still in flight.
                if (items.isEmpty() && !loading) {
                    item(content = ExceptionsScreenSingletons.emptyExceptionsCard)
                }
                // Compose requires these ids to be unique within the list. Keying by id keeps each
                // row's composition attached to the same exception across reloads.
                val rows = items
                items(rows.size, key = { rows[it].id }, contentType = { ExceptionItemsNoContentType(rows[it]) }) { index ->
                    ExceptionItemContent(rows, selectedState, resolutionState)(this, index)
                }
            }
        }
    }

    // Copied to a local val so the null check smart-casts; the delegated state property cannot be
    // smart-cast.
    val detail = selected
    if (detail != null) {
        // Tapping outside or pressing back is ignored while a resolve request is running, so the
        // dialog cannot close mid-submit.
        AlertDialog(
            onDismissRequest = { if (!submitting) selected = null },
            confirmButton = {
                if (detail.canResolve) {
                    // Blank text is rejected both by enabled and by the early return in onClick.
                    // The trimmed text is what gets sent.
                    TextButton(
                        onClick = {
                            if (resolutionText.isBlank()) return@TextButton
                            scope.launch {
                                resolveExceptionAction(
                                    repository, detail, submittingState, errorState, resolutionState, selectedState,
                                    messageState, scope, currentScope, loadingState, itemsState, loadJob
                                )
                            }
                        },
                        enabled = !submitting && resolutionText.isNotBlank(),
                        content = ExceptionsScreenSingletons.closeExceptionButtonText
                    )
                } else {
                    // Exceptions that cannot be resolved get only a close button and no cancel
                    // button.
                    TextButton(onClick = { selected = null }, content = ExceptionsScreenSingletons.closeButtonText)
                }
            },
            dismissButton = {
                if (detail.canResolve) TextButton(
                    onClick = { selected = null },
                    enabled = !submitting,
                    content = ExceptionsScreenSingletons.cancelButtonText
                )
            },
            title = { Text("${detail.docNo} · ${detail.typeLabel}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    KeyValueRow("状态", detail.statusLabel)
                    detail.workOrderNo?.let { KeyValueRow("工单号", it) }
                    detail.operationName?.let { KeyValueRow("工序", it) }
                    KeyValueRow("上报人", detail.reporterName ?: "—")
                    KeyValueRow("异常描述", detail.description)
                    if (!detail.resolution.isNullOrBlank()) {
                        // isNullOrBlank smart-casts resolution to non-null here. The resolver row
                        // appears only when a resolution exists.
                        KeyValueRow("处理结果", detail.resolution)
                        // Resolver name followed by the resolve time trimmed to minutes
                        KeyValueRow(
                            "处理人",
                            "${detail.resolverName ?: "—"} ${detail.resolvedAt?.take(16)?.replace("T", " ") ?: ""}"
                        )
                    }
                    // The id is read before selected is cleared, so the dialog closes first and
                    // then navigation happens with the captured value.
                    if (detail.operationDispatchId != null) {
                        TextButton(
                            onClick = {
                                val dispatchId = detail.operationDispatchId
                                selected = null
                                onOpenTaskDetail(dispatchId)
                            },
                            content = ExceptionsScreenSingletons.openTaskButtonText
                        )
                    }
                    // Edits the same draft as the list cards, so text typed in either place
                    // appears in both.
                    if (detail.canResolve) {
                        OutlinedTextField(
                            value = resolutionText,
                            onValueChange = { resolutionText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = ExceptionsScreenSingletons.resolutionLabel,
                            minLines = 2
                        )
                    }
                }
            }
        )
    }
}

/**
 * Fetches the exceptions of [currentScope] into the caller's holders. Each call launches a new
 * coroutine in [scope] and cancels the load that [loadJob] still holds; an Error result only sets
 * the message and leaves items untouched, so the last good list stays under the error banner.
 */
internal fun loadList(
    scope: CoroutineScope,
    repository: MesRepository,
    currentScope: String,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    items: MutableState<List<ProductionExceptionSummaryDto>>,
    loadJob: MutableState<Job?>,
) {
    scope.launchReplacing(loadJob) {
        loading.value = true
        errorMessage.value = null
        when (val result = repository.listExceptions(currentScope)) {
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

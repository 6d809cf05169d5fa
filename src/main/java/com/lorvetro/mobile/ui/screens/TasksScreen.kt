/*
 * Shows the signed-in user's production tasks with a search box, status filter chips, a floating
 * scan button and tap-through to task detail. The composable keeps its UI state in remembered
 * MutableState holders, and every reload path (first composition, chip change, keyboard search,
 * top-bar refresh, banner retry) funnels into loadTasks. loadTasks writes the loading flag, error
 * and list back into those holders, and Compose recomposes from them. TaskListItemCard renders one
 * TaskDto, and its border and extra pill change when the user is currently working on that task.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.DispatchStatusPill
import com.lorvetro.mobile.ui.components.EmptyStateCard
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.InspectionStatusPill
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 生产任务 Tab：搜索、状态筛选、FAB 扫码。 */
@Composable
fun TasksScreen(
    repository: MesRepository,
    onOpenScan: () -> Unit,
    onOpenTaskDetail: (Long) -> Unit
) {
    val scope = rememberCoroutineScope()
    // A null status means no filter. This value is also the key of the LaunchedEffect below, so
    // changing it triggers a fetch.
    val selectedStatus = remember { mutableStateOf<String?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    // Holds the last successful result. An error response leaves it unchanged, so stale tasks stay
    // visible under the error banner.
    val tasks = remember { mutableStateOf<List<TaskDto>>(emptyList()) }
    // Starts true so the first frame shows the loading view rather than the empty-state card.
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The task load in flight; the next load cancels it.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // Each pair is the status value passed to the repository and its chip label. The null entry
    // selects all tasks.
    val statusOptions = listOf(
        null to "全部",
        "in_progress" to "进行中",
        "paused" to "已暂停",
        "assigned" to "待开工"
    )

    // A local function, so the refresh, retry and keyboard-search callbacks all share one reload
    // bound to this composition's state holders.
    fun reload() {
        loadTasks(
            scope = scope,
            repository = repository,
            loading = loading,
            errorMessage = errorMessage,
            selectedStatus = selectedStatus,
            searchQuery = searchQuery,
            tasks = tasks,
            loadJob = loadJob
        )
    }

    // Runs once on first composition and again whenever a chip changes the status. The search text
    // is not a key, so typing alone never refetches; the query is only applied on keyboard search,
    // refresh or retry.
    LaunchedEffect(selectedStatus.value) { reload() }

    Scaffold(
        topBar = {
            MesTopBar(
                title = "我的生产任务",
                subtitle = "进行中的任务优先展示",
                onRefresh = ::reload
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onOpenScan,
                containerColor = MesColors.primary,
                contentColor = Color.White
            ) { Icon(Icons.Filled.QrCodeScanner, contentDescription = null) }
        },
        containerColor = MesColors.background
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = { Text("搜索任务号 / 单号 / 产品") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { reload() })
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Destructures each (value, label) pair. A chip shows as selected when its
                    // value equals the current status, including null for the all-tasks chip.
                    items(statusOptions) { (value, label) ->
                        FilterChip(
                            selected = selectedStatus.value == value,
                            onClick = { selectedStatus.value = value },
                            label = { Text(label) }
                        )
                    }
                }
            }

            // The full-screen loader appears only when there is nothing yet to show. A refresh
            // while tasks are already listed keeps the list on screen.
            if (loading.value && tasks.value.isEmpty()) {
                LoadingView("正在获取生产任务...")
            } else {
                // The 88 dp bottom padding leaves room below the last card, where the floating
                // scan button sits.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 88.dp, top = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The error banner is placed as the first list item, and blank messages
                    // produce no banner.
                    errorMessage.value
                        ?.takeIf { it.isNotBlank() }
                        ?.let { message ->
                            item {
                                FeedbackBanner(
                                    message = message,
                                    isError = true,
                                    actionLabel = "重试",
                                    onAction = ::reload
                                )
                            }
                        }
                    // This card appears only after loading has finished with no tasks. If the
                    // failure happened before any tasks were loaded, both the banner and this card
                    // show.
                    if (tasks.value.isEmpty() && !loading.value) {
                        item {
                            EmptyStateCard(
                                title = "暂无待办生产任务",
                                message = "您可以直接扫描纸质工单上的二维码查找您的派工任务。",
                                actionLabel = "扫码查单",
                                onAction = onOpenScan
                            )
                        }
                    }
                    // Task ids act as stable item keys, so they must be unique within the list.
                    items(tasks.value, key = { it.id }) { dto ->
                        TaskListItemCard(dto) { onOpenTaskDetail(dto.id) }
                    }
                }
            }
        }
    }
}

/**
 * Fetches tasks for the current status and query, then publishes the outcome into the caller's
 * state holders. The loading flag is cleared on both Success and Error.
 */
private fun loadTasks(
    scope: CoroutineScope,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedStatus: MutableState<String?>,
    searchQuery: MutableState<String>,
    tasks: MutableState<List<TaskDto>>,
    loadJob: MutableState<Job?>
) {
    // Runs in the screen's remembered scope, so the coroutine is cancelled when the screen leaves
    // composition, or when a newer load (another chip or query) replaces it.
    scope.launchReplacing(loadJob) {
        loading.value = true
        errorMessage.value = null
        // The filter and query are read when the coroutine runs, so a reload uses whatever is in
        // the search box at that moment.
        when (val r = repository.listTasks(selectedStatus.value, searchQuery.value)) {
            is ApiResult.Success -> {
                tasks.value = r.data
                loading.value = false
            }
            is ApiResult.Error -> {
                // Only the message is set, and the previous task list is kept.
                errorMessage.value = r.message
                loading.value = false
            }
        }
    }
}

/**
 * Renders one task as a tappable card. The whole card invokes onClick, which the caller maps to
 * opening the detail view for dto.id.
 */
@Composable
internal fun TaskListItemCard(dto: TaskDto, onClick: () -> Unit) {
    val isWorking = dto.myWorkLog.isWorking
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MesColors.surface),
        border = BorderStroke(
            width = if (isWorking) 1.5.dp else 1.dp,
            color = if (isWorking) MesColors.success else MesColors.border
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) lets the title take the remaining width and ellipsize, so the status
                // pill keeps its full size on the right.
                Text(
                    text = "${dto.workOrder.docNo} · ${dto.operation.displayName}",
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                DispatchStatusPill(dto.status, dto.statusLabel)
            }
            Text(
                text = dto.workOrder.productDisplayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = buildString {
                    append("工作中心：")
                    append(dto.workCenter?.displayName ?: "未指定")
                    dto.workCenter?.workshopName?.let { append("（$it）") }
                    dto.workTeam?.let { append(" · 班组 ${it.name}") }
                },
                color = MesColors.textSecondary,
                fontSize = 13.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Shows planned, reported and maximum reportable quantities. For example, 100
                // planned, 40 reported and 60 maximum in unit 件 read "计划 100 · 已报 40 · 最多可报 60 件".
                Text(
                    text = "计划 ${dto.plannedQty} · 已报 ${dto.processedQty} · 最多可报 ${dto.operation.maxReportableQty} ${dto.workOrder.unitName}",
                    color = MesColors.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The elapsed-minutes pill is shown only while the user's own work log is active.
                if (isWorking) {
                    StatusPill(
                        "我正在作业（已进行 ${dto.myWorkLog.elapsedMinutes} 分钟）",
                        MesColors.success,
                        MesColors.successBg
                    )
                }
                // The inspection pill is always shown, whether or not the user is working.
                InspectionStatusPill(
                    status = dto.operation.inspectionStatus,
                    label = dto.operation.inspectionStatusLabel
                )
            }
        }
    }
}

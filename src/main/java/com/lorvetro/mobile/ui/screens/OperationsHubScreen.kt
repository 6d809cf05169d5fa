/*
 * Shows a tabbed hub of shop-floor data: shift handover, project tasks, safety incidents, energy
 * meters and equipment maintenance. The tabs come from the user's capability flags, and each tab
 * is identified by a string key. Changing tabs changes that key, which starts a fetch through the
 * repository for that tab only. The result goes into that tab's own state, and the list below
 * renders whichever tab's state matches the key. A failed fetch sets a shared error message, shown
 * as a banner with a retry button.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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

import com.lorvetro.mobile.data.model.EhsIncidentDto
import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.data.model.EquipmentMaintenanceDto
import com.lorvetro.mobile.data.model.ProjectWbsTaskDto
import com.lorvetro.mobile.data.model.ShiftHandoverDto
import com.lorvetro.mobile.data.model.ShiftHandoverItemDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.EmptyView
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every fetch runs in the composable's remembered coroutine scope, so state writes happen on the
 * composition's dispatcher and trigger recomposition.
 */
@Composable
fun OperationsHubScreen(
    repository: MesRepository,
    capabilities: UserCapabilitiesDto,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Rebuilt only when the capabilities object changes; the order of the checks is the order of
    // the tabs, and a flag that is false drops its tab entirely.
    val tabs = remember(capabilities) {
        buildList {
            if (capabilities.canViewPlanning) add("planning" to "交班")
            if (capabilities.canViewProjects) add("projects" to "项目")
            if (capabilities.canViewEhs) add("ehs" to "安全")
            if (capabilities.canViewEnergy) add("energy" to "能源")
            if (capabilities.canViewEquipment) add("equipment" to "设备")
        }
    }
    // Selection resets whenever the visible tab set changes
    var selectedTab by remember(tabs) { mutableIntStateOf(0) }
    // Starts true so the first frame shows the spinner instead of empty-state placeholders before
    // the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Each tab keeps its own result, so switching back shows the last loaded data once that tab's
    // refetch finishes.
    val handover = remember { mutableStateOf<ShiftHandoverDto?>(null) }
    val projectTasks = remember { mutableStateOf<List<ProjectWbsTaskDto>>(emptyList()) }
    val ehsIncidents = remember { mutableStateOf<List<EhsIncidentDto>>(emptyList()) }
    val meters = remember { mutableStateOf<List<EnergyMeterDto>>(emptyList()) }
    val maintenance = remember { mutableStateOf<List<EquipmentMaintenanceDto>>(emptyList()) }
    // The fetch in flight; the next fetch cancels it, so an older tab's reply can neither clear the
    // spinner nor show its error on the current tab.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // Resolves the selected index to a tab key; for example, with only the EHS and energy flags
    // set, tabs are ehs and energy, and index 1 gives "energy". With no tabs, the index misses and
    // the key is empty.
    val currentKey = tabs.getOrNull(selectedTab)?.first.orEmpty()

    // Fetches only the current tab's data, and it is also the refresh and retry action, so both
    // always reload whatever tab is showing.
    val load = OperationsHubLoadCurrentAction(scope, currentKey, repository, loading, errorMessage, handover, projectTasks, ehsIncidents, meters, maintenance, loadJob)
    val retry = OperationsHubLoadCurrentRetry(scope, currentKey, repository, loading, errorMessage, handover, projectTasks, ehsIncidents, meters, maintenance, loadJob)

    // Runs on first composition and again each time the key changes, so a tap on a tab, not a
    // manual refresh, is what loads its data.
    LaunchedEffect(currentKey) { if (currentKey.isNotBlank()) load() else loading.value = false }

    Scaffold(
        topBar = { MesTopBar("现场运营保障", "计划交班、项目、安全、能源与设备", onBack, load) },
        containerColor = MesColors.background,
    ) { paddingValues ->
        Column(Modifier.fillMaxSize().padding(paddingValues)) {
            // With no permitted tabs the tab row is left out rather than drawn empty.
            if (tabs.isNotEmpty()) {
                TabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = MesColors.surface,
                    contentColor = MesColors.primary,
                ) {
                    // Only the label from each pair is shown; setting the index changes the
                    // current key, which starts the fetch for that tab.
                    tabs.forEachIndexed { index, (_, label) ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = { Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) },
                        )
                    }
                }
            }
            // The spinner replaces the whole list, so the error banner and the old data are hidden
            // while a fetch is in flight.
            if (loading.value) {
                LoadingView("正在加载现场数据...")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A failure leaves the tab's earlier data in place, so the banner appears
                    // above whatever was last loaded successfully.
                    errorMessage.value?.takeIf { it.isNotBlank() }?.let { message ->
                        item { FeedbackBanner(message, isError = true, actionLabel = "重试", onAction = retry) }
                    }
                    when (currentKey) {
                        "planning" -> {
                            // Copied into a local so the summary card and the exception rows below
                            // all read the same handover value.
                            val summary = handover.value
                            item {
                                SectionCard("班组交班汇总") {
                                    Text(
                                        "停工派工 ${summary?.pausedDispatches?.size ?: 0} 笔 · 待检工序 ${summary?.awaitingInspections?.size ?: 0} 笔 · 未关闭异常 ${summary?.openExceptions?.size ?: 0} 笔",
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            // A null handover gives an empty list and so no rows; the prefix on
                            // the key keeps these ids apart from the keys of other items.
                            val open = summary?.openExceptions.orEmpty()
                            items(open.size, HandoverExceptionItemsKey({ "exc-${(it as ShiftHandoverItemDto).id}" }, open), HandoverExceptionItemsContentType(HandoverAndEhsItemsNoContentType, open)) { exceptionRow(open[it]) }
                        }
                        "projects" -> {
                            // Here, and in the tabs below, an empty list adds the placeholder and
                            // then zero rows, so exactly one of the two shows.
                            if (projectTasks.value.isEmpty()) item { EmptyView("暂无项目任务") }
                            items(projectTasks.value, key = { it.id }) { projectTaskRow(it) }
                        }
                        "ehs" -> {
                            val list = ehsIncidents.value
                            if (list.isEmpty()) item { EmptyView("暂无安全事件") }
                            items(list.size, { list[it].id }, EhsIncidentItemsContentType(HandoverAndEhsItemsNoContentType, list)) { EhsIncidentItemContent(list)(this, it) }
                        }
                        "energy" -> {
                            val list = meters.value
                            if (list.isEmpty()) item { EmptyView("暂无能源台账") }
                            items(list.size, MeterItemsKey({ (it as EnergyMeterDto).id }, list), MeterItemsContentType(MeterAndMaintenanceItemsNoContentType, list)) { MeterItemContent(list)(this, it) }
                        }
                        "equipment" -> {
                            val list = maintenance.value
                            if (list.isEmpty()) item { EmptyView("暂无设备维保记录") }
                            items(list.size, MaintenanceItemsKey({ (it as EquipmentMaintenanceDto).id }, list), MaintenanceItemsContentType(MeterAndMaintenanceItemsNoContentType, list)) { MaintenanceItemContent(list)(this, it) }
                        }
                    }
                    // The trailing spacer takes the navigation-bar inset as its height, so the
                    // last row can scroll clear of the system bar.
                    item { Spacer(Modifier.navigationBarsPadding()) }
                }
            }
        }
    }
}

/**
 * Loads the current tab into the screen's state holders, as the refresh and retry actions call it.
 * Every fetch runs in the screen's remembered scope, so state writes trigger recomposition.
 */
internal fun loadCurrent(
    scope: CoroutineScope,
    currentKey: String,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    handover: MutableState<ShiftHandoverDto?>,
    projectTasks: MutableState<List<ProjectWbsTaskDto>>,
    ehsIncidents: MutableState<List<EhsIncidentDto>>,
    meters: MutableState<List<EnergyMeterDto>>,
    maintenance: MutableState<List<EquipmentMaintenanceDto>>,
    loadJob: MutableState<Job?>,
) {
    scope.launchReplacing(loadJob) {
        loading.value = true
        // Clearing the error first means a banner from an earlier failure disappears when a
        // later fetch succeeds.
        errorMessage.value = null
        // An empty key matches no branch, so no request is made and only the loading flag
        // changes.
        when (currentKey) {
            "planning" -> when (val result = repository.fetchShiftHandover()) {
                is ApiResult.Success -> handover.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "projects" -> when (val result = repository.listProjectTasks()) {
                is ApiResult.Success -> projectTasks.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "ehs" -> when (val result = repository.listEhsIncidents()) {
                is ApiResult.Success -> ehsIncidents.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "energy" -> when (val result = repository.listEnergyMeters()) {
                is ApiResult.Success -> meters.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
            "equipment" -> when (val result = repository.listEquipmentMaintenance()) {
                is ApiResult.Success -> maintenance.value = result.data
                is ApiResult.Error -> errorMessage.value = result.message
            }
        }
        // Reached on both success and error, since neither branch throws, so the spinner
        // always gives way to the list.
        loading.value = false
    }
}

/** One open exception of the handover: number, work order and operation, product and description. */
@Composable
private fun exceptionRow(item: ShiftHandoverItemDto) = HubCard {
    HubCardLines(item.docNo, listOfNotNull(item.workOrderNo, item.operationName).joinToString(" · "), "${item.productDisplayName.orEmpty()} ${item.description.orEmpty()}".trim())
}

/** One WBS task: project, WBS code and title, status, progress, due date and linked office task. */
@Composable
private fun projectTaskRow(task: ProjectWbsTaskDto) = HubCard {
    HubCardLines(
        "${task.wbsCode} ${task.title}${if (task.isMilestone) "（里程碑）" else ""}",
        "${task.projectCode.orEmpty()} ${task.projectName.orEmpty()} · ${task.status} · 进度 ${task.progressPct}%",
        "计划完成 ${task.plannedEndDate ?: "—"}${task.dispatchedOfficeTaskNo?.let { " · 办公任务 $it" }.orEmpty()}",
    )
}

/** One EHS incident: number, title, type, severity and status. */
@Composable
internal fun EhsIncidentCardContent(dto: EhsIncidentDto) =
    HubCardLines("${dto.docNo} · ${dto.title}", "类型 ${dto.incidentType} · 等级 ${dto.severity} · 状态 ${dto.status}")

/** One maintenance order: number, equipment, status and fault. */
@Composable
internal fun MaintenanceCardContent(dto: EquipmentMaintenanceDto) = HubCardLines(
    "${dto.docNo} · ${dto.equipmentCode.orEmpty()} ${dto.equipmentName.orEmpty()}",
    "状态 ${dto.status} · 故障：${dto.faultDescription ?: "—"}",
)

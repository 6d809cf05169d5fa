/*
 * The signed-in user's workbench. It loads the home dashboard (HomeLoadAction at start and from the
 * top-bar refresh, HomeRetryAction from the error banner; both run loadHome), starting from the
 * repository's cached copy. It shows the shortcuts and the dashboard sections that the user's
 * capabilities allow; every entry only calls its callback, the caller does the navigation.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.ApprovalStatusPill
import com.lorvetro.mobile.ui.components.DispatchStatusPill
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.KeyValueRow
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps all dashboard state local to this composable. Capabilities decide which shortcuts and
 * sections appear. Each dashboard section needs both its capability flag and the section's own
 * enabled flag from the server, so a section can be hidden by either one.
 */
@Composable
fun HomeScreen(
    repository: MesRepository,
    user: MobileUserDto,
    onOpenScan: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenTaskDetail: (Long) -> Unit,
    onOpenApprovals: () -> Unit,
    onOpenApprovalDetail: (Long) -> Unit,
    onCreateLeaveApproval: () -> Unit,
    onOpenAttendance: () -> Unit,
    onOpenAttendanceDay: (String) -> Unit,
    onOpenAnnouncements: () -> Unit,
    onOpenAnnouncementDetail: (Long) -> Unit,
    onOpenOfficeTasks: () -> Unit,
    onOpenExceptions: () -> Unit,
    onOpenPendingDrafts: () -> Unit,
    onOpenProcessInspections: () -> Unit,
    onOpenIncomingInspections: () -> Unit,
    onOpenWarehouse: () -> Unit,
    onOpenBusinessHub: () -> Unit,
    onOpenOperationsHub: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenExecutiveBriefing: () -> Unit,
    onLogout: () -> Unit,
) {
    // Coroutines started by the load actions run in this scope, which is cancelled when HomeScreen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The cached dashboard is read only once, at first composition, so the screen can draw
    // straight away; later changes to cachedHome are not observed here.
    val homeData = remember { mutableStateOf(repository.cachedHome.value) }
    // Both actions are built once and reused across recompositions, so the top bar and the banner
    // always get the same callback instance.
    val load = remember { HomeLoadAction(scope, repository, loading, errorMessage, homeData) }
    val retry = remember { HomeRetryAction(scope, repository, loading, errorMessage, homeData) }
    // The Unit key makes this run once when the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // The home response carries the user afresh; until it arrives the session's copy is shown.
    val me = homeData.value?.user ?: user
    // Capabilities follow me, so once a home response arrives, its user's flags replace the
    // session user's flags.
    val caps = me.capabilities
    val sections = homeData.value?.sections
    // The order of these adds is the order of the buttons in the grid. For example, a task
    // executor's first row is always 扫码报工 and 生产任务. 消息中心 is added with no condition, so the list
    // always holds at least one entry.
    val shortcuts = buildList {
        if (caps.canExecuteTasks) {
            add("扫码报工" to onOpenScan); add("生产任务" to onOpenTasks); add("离线草稿" to onOpenPendingDrafts)
        }
        if (caps.canViewExceptions) add("生产异常" to onOpenExceptions)
        if (caps.canInspectOperations) add("工序检验" to onOpenProcessInspections)
        if (caps.canInspectIncoming) add("来料检验" to onOpenIncomingInspections)
        if (caps.canViewWarehouse) add("仓储作业" to onOpenWarehouse)
        if (caps.canViewApprovals) add("审批中心" to onOpenApprovals)
        if (caps.canViewAttendance) add("我的考勤" to onOpenAttendance)
        if (caps.canViewOfficeTasks) add("办公任务" to onOpenOfficeTasks)
        if (caps.canViewAnnouncements) add("公司公告" to onOpenAnnouncements)
        // The business hub shortcut appears if any one of these four capabilities is set.
        if (caps.canViewExpenses || caps.canViewPurchasing || caps.canViewSales || caps.canViewOfficeCollab) {
            add("经营协同" to onOpenBusinessHub)
        }
        // Likewise, any one of these five capabilities shows the operations hub shortcut.
        if (caps.canViewPlanning || caps.canViewProjects || caps.canViewEhs || caps.canViewEnergy || caps.canViewEquipment) {
            add("运营中心" to onOpenOperationsHub)
        }
        if (caps.canViewExecutiveBriefing) add("经营简报" to onOpenExecutiveBriefing)
        add("消息中心" to onOpenMessages)
    }

    Scaffold(
        topBar = { MesTopBar("工作台", "${me.name} · ${me.tenantName}", onRefresh = load) },
        containerColor = MesColors.background,
    ) { padding ->
        if (loading.value && homeData.value == null) {
            // The full-screen loader appears only when there is no data at all; with cached or
            // earlier data, a refresh keeps the list on screen.
            Column(Modifier.padding(padding)) { LoadingView("正在加载工作台...") }
        } else LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A null or blank message shows no banner.
            errorMessage.value?.takeIf { it.isNotBlank() }?.let { message ->
                item { FeedbackBanner(message, isError = true, actionLabel = "重试", onAction = retry) }
            }
            item {
                SectionCard("常用功能") {
                    // chunked(2) pairs the shortcuts into rows. For example, five shortcuts give
                    // rows of 2, 2 and 1.
                    shortcuts.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { (label, action) ->
                                OutlinedButton(onClick = action, modifier = Modifier.weight(1f)) { Text(label, maxLines = 1) }
                            }
                            // An empty weighted column fills the second slot of a one-item row, so
                            // the lone button stays half-width instead of stretching across the
                            // row.
                            if (row.size == 1) Column(Modifier.weight(1f)) {}
                        }
                    }
                }
            }
            // A null sections or manufacturing value, a missing capability or a disabled section
            // all skip this item.
            sections?.manufacturing?.takeIf { caps.canExecuteTasks && it.enabled }?.let { mfg ->
                item {
                    // The badge shows the open-task count whatever its value, zero included.
                    SectionCard("生产任务", badge = "${mfg.openTasksCount} 项未完工") {
                        HomeEntry("进行中 ${mfg.inProgressCount} 项 · 未完工 ${mfg.openTasksCount} 项", "查看全部任务", onOpenTasks)
                        // The active task line appears only when the server sends one, and it
                        // comes before the top tasks.
                        mfg.activeTask?.let { task ->
                            HomeEntry("正在作业：${task.docNo}", "${task.workOrder.productDisplayName} · ${task.operation.displayName}", { onOpenTaskDetail(task.id) }) {
                                DispatchStatusPill(task.status, task.statusLabel)
                            }
                        }
                        // Each task line opens that task's detail by its id.
                        mfg.topTasks.forEach { task ->
                            HomeEntry(task.docNo, "${task.workOrder.productDisplayName} · ${task.operation.displayName}", { onOpenTaskDetail(task.id) }) {
                                DispatchStatusPill(task.status, task.statusLabel)
                            }
                        }
                    }
                }
            }
            // Same rule as above: this section needs both canViewApprovals and the section's
            // enabled flag.
            sections?.office?.approvals?.takeIf { caps.canViewApprovals && it.enabled }?.let { approvals ->
                item {
                    // A null badge is passed when the user cannot decide, so the pending-inbox
                    // count shows only for approvers.
                    SectionCard("审批", badge = if (approvals.canDecide) "${approvals.pendingInboxCount} 待我审批" else null) {
                        HomeEntry("我发起的待审批 ${approvals.myPendingSubmittedCount} 项", "进入审批中心", onOpenApprovals)
                        approvals.pendingInbox.forEach { approval ->
                            HomeEntry(approval.title, "${approval.kindLabel} · ${approval.docNo}", { onOpenApprovalDetail(approval.id) }) {
                                ApprovalStatusPill(approval.status, approval.statusLabel)
                            }
                        }
                        // The leave-request button depends on canSubmit, separately from
                        // canDecide.
                        if (approvals.canSubmit) TextButton(onClick = onCreateLeaveApproval) { Text("发起请假申请") }
                    }
                }
            }
            sections?.office?.attendance?.takeIf { caps.canViewAttendance && it.enabled }?.let { attendance ->
                item {
                    // The warning colour is used for the badge even when the exception count is
                    // zero.
                    SectionCard("考勤", badge = "${attendance.openExceptionsCount} 项异常", badgeColor = MesColors.warning) {
                        // A null work date shows "—" and a null shift shows "未排班".
                        HomeEntry(
                            "今日 ${attendance.activeWorkDate ?: "—"} · ${attendance.currentShiftLabel ?: "未排班"}",
                            if (attendance.hasEmployeeProfile) "查看本月考勤" else "尚未建立员工档案",
                            onOpenAttendance,
                        )
                        attendance.openExceptions.forEach { exception ->
                            HomeEntry("${exception.workDate} ${exception.exceptionTypeLabel}", exception.detail ?: exception.status, { onOpenAttendanceDay(exception.workDate) }) {
                                StatusPill(exception.exceptionTypeLabel, MesColors.warning, MesColors.warningBg)
                            }
                        }
                    }
                }
            }
            sections?.office?.announcements?.takeIf { caps.canViewAnnouncements && it.enabled }?.let { announcements ->
                item {
                    SectionCard("公司公告", badge = "${announcements.unreadCount} 条未读") {
                        HomeEntry("全部公告", "未读 ${announcements.unreadCount} 条", onOpenAnnouncements)
                        announcements.unreadItems.forEach { notice ->
                            HomeEntry(notice.title, notice.excerpt, { onOpenAnnouncementDetail(notice.id) }) {
                                // Unpinned notices get no pill, only the empty slot.
                                if (notice.isPinned) StatusPill("置顶", MesColors.danger, MesColors.dangerBg)
                            }
                        }
                    }
                }
            }
            // Unlike the other sections, these counts are plain key-value rows; only the button at
            // the end navigates.
            sections?.office?.officeTasks?.takeIf { caps.canViewOfficeTasks && it.enabled }?.let { tasks ->
                item {
                    SectionCard("办公任务") {
                        KeyValueRow("待我办理", "${tasks.openAssignedCount} 项")
                        KeyValueRow("待我验收", "${tasks.pendingAcceptanceCount} 项")
                        TextButton(onClick = onOpenOfficeTasks) { Text("进入办公任务") }
                    }
                }
            }
            // The logout button is always the last item, whatever sections are shown.
            item {
                TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("退出登录", color = MesColors.danger) }
            }
        }
    }
}

/** One tappable dashboard line: a title, a detail line and an optional pill at the end. */
@Composable
private fun HomeEntry(title: String, detail: String, onClick: () -> Unit, pill: @Composable () -> Unit = {}) {
    // clickable comes before padding, so the touch area includes the 6 dp of vertical padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weighted column takes the width the pill does not use, and each text is cut to one
        // line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = MesColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = MesColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The default pill is an empty lambda, which draws nothing.
        pill()
    }
}

/** Loads the dashboard into homeData; a failure keeps the last data and shows the message. */
internal fun loadHome(
    scope: CoroutineScope,
    repository: MesRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    homeData: MutableState<HomeDataDto?>,
) {
    // Returns at once; the fetch and the state writes happen inside the launched coroutine.
    scope.launch {
        loading.value = true
        // The old error is cleared before the fetch, so the retry banner disappears while the
        // reload runs.
        errorMessage.value = null
        // Only a success replaces homeData; an error leaves the last dashboard on screen beside
        // the message.
        when (val result = repository.fetchHome()) {
            is ApiResult.Success -> homeData.value = result.data
            is ApiResult.Error -> errorMessage.value = result.message
        }
        // Reached after either branch, so the loader clears after success or error alike.
        loading.value = false
    }
}

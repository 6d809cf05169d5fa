/*
 * Part of the MES backend stand-in (see MesBackend.kt): home and todos, computed per request from
 * the signed-in user's capabilities and the other areas' live state, and the MES option lists
 * (pause reasons, exception types, defect reasons) that the task screens offer.
 *
 * The other areas' state reaches home through the hooks below: each area sets its own in its
 * register() (e.g. `backend.home.openTasks = { user -> ... }`). A hook nobody has set answers
 * "nothing", so the section shows zero rather than an invented count.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.HomeAnnouncementsSectionDto
import com.lorvetro.mobile.data.model.HomeApprovalsSectionDto
import com.lorvetro.mobile.data.model.HomeAttendanceSectionDto
import com.lorvetro.mobile.data.model.HomeDataDto
import com.lorvetro.mobile.data.model.HomeManufacturingSectionDto
import com.lorvetro.mobile.data.model.HomeOfficeSectionDto
import com.lorvetro.mobile.data.model.HomeOfficeTasksSectionDto
import com.lorvetro.mobile.data.model.HomeSectionsDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.model.TodoItemDto
import com.lorvetro.mobile.data.model.TodosDataDto
import com.lorvetro.mobile.data.model.TodosSummaryDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class HomeArea(private val backend: MesBackend) {

    // ---- hooks: the other areas' live state for one user ----
    /** The user's open dispatches (not completed), in progress first. */
    var openTasks: (MobileUserDto) -> List<TaskDto> = { emptyList() }
    /** Approvals waiting for the user's decision. */
    var approvalInbox: (MobileUserDto) -> List<ApprovalDto> = { emptyList() }
    /** How many of the user's own requests are still pending. */
    var pendingSubmittedCount: (MobileUserDto) -> Int = { 0 }
    /** The user's attendance today (work date, shift, open exceptions); null: no employee profile. */
    var attendance: (MobileUserDto) -> HomeAttendanceSectionDto? = { null }
    /** Published announcements the user has not read. */
    var unreadAnnouncements: (MobileUserDto) -> List<AnnouncementDto> = { emptyList() }
    /** Office tasks: open ones assigned to the user, and the user's ones submitted for acceptance. */
    var officeTaskCounts: (MobileUserDto) -> HomeOfficeTasksSectionDto = { HomeOfficeTasksSectionDto() }
    /** Counts that only todos show, keyed by the todo's route (see [todoKinds]). */
    val todoCounts = HashMap<String, (MobileUserDto) -> Int>()

    /** The todo kinds counted through [todoCounts]: route, label, system, severity, who sees it. */
    private class TodoKind(val route: String, val label: String, val system: String, val severity: String, val shown: (UserCapabilitiesDto) -> Boolean)
    private val todoKinds = listOf(
        TodoKind("exceptions", "待处理的生产异常", "mes", "danger") { it.canResolveExceptions },
        TodoKind("process-inspections", "待检验的工序", "qms", "warning") { it.canInspectOperations },
        TodoKind("incoming-inspections", "待检验的来料", "qms", "warning") { it.canInspectIncoming },
        TodoKind("warehouse", "待过账的出入库单", "wms", "info") { it.canPostReceipt || it.canPostIssue },
        TodoKind("stock-counts", "进行中的盘点单", "wms", "info") { it.canStockCount },
    )

    fun register() {
        backend.get("home") { req -> backend.ok(home(req.me())) }
        backend.get("todos") { req -> backend.ok(todos(req.me())) }
    }

    fun home(user: MobileUserDto): HomeDataDto {
        val caps = user.capabilities
        val tasks = if (caps.canExecuteTasks) openTasks(user) else emptyList()
        val manufacturing = HomeManufacturingSectionDto(
            enabled = true,
            activeTask = tasks.firstOrNull { it.myWorkLog.isWorking },
            openTasksCount = tasks.size,
            inProgressCount = tasks.count { it.status == "in_progress" },
            topTasks = tasks.take(3),
        ).takeIf { caps.canExecuteTasks }
        val inbox = if (caps.canDecideApprovals) approvalInbox(user) else emptyList()
        val unread = if (caps.canViewAnnouncements) unreadAnnouncements(user) else emptyList()
        val office = HomeOfficeSectionDto(
            approvals = HomeApprovalsSectionDto(
                enabled = caps.canViewApprovals, canSubmit = caps.canSubmitApprovals, canDecide = caps.canDecideApprovals,
                pendingInboxCount = inbox.size, pendingInbox = inbox.take(3),
                myPendingSubmittedCount = if (caps.canViewApprovals) pendingSubmittedCount(user) else 0,
            ),
            attendance = (if (caps.canViewAttendance) attendance(user) else null)?.copy(enabled = true)
                ?: HomeAttendanceSectionDto(enabled = caps.canViewAttendance),
            announcements = HomeAnnouncementsSectionDto(caps.canViewAnnouncements, unread.size, unread.take(3)),
            officeTasks = (if (caps.canViewOfficeTasks) officeTaskCounts(user).copy(enabled = true) else HomeOfficeTasksSectionDto()),
        )
        val now = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        return HomeDataDto(now, user, HomeSectionsDto(manufacturing, office))
    }

    fun todos(user: MobileUserDto): TodosDataDto {
        val sections = home(user).sections
        val office = sections.office
        val items = buildList {
            fun todo(label: String, count: Int, system: String, category: String, severity: String, route: String) {
                if (count > 0) add(TodoItemDto(label, count, system, "$system.$category", category, severity, route))
            }
            sections.manufacturing?.let { todo("未完工的生产任务", it.openTasksCount, "mes", "tasks", "info", "tasks") }
            office?.approvals?.let { todo("待我审批", it.pendingInboxCount, "oa", "approvals", "warning", "approvals") }
            office?.attendance?.let { todo("待处理的考勤异常", it.openExceptionsCount, "hr", "attendance", "warning", "attendance") }
            office?.announcements?.let { todo("未读公告", it.unreadCount, "oa", "announcements", "info", "announcements") }
            office?.officeTasks?.let {
                todo("待我办理的办公任务", it.openAssignedCount, "oa", "office-tasks", "info", "office-tasks")
                todo("待我验收的办公任务", it.pendingAcceptanceCount, "oa", "office-tasks", "warning", "office-tasks")
            }
            todoKinds.filter { it.shown(user.capabilities) }.forEach { kind ->
                todo(kind.label, todoCounts[kind.route]?.invoke(user) ?: 0, kind.system, kind.route, kind.severity, kind.route)
            }
        }
        return TodosDataDto(TodosSummaryDto(items.sumOf { it.count }, items.filter { it.severity == "danger" }.sumOf { it.count }), items)
    }
}

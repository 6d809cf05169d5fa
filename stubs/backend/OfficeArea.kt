/*
 * Part of the MES backend stand-in (see MesBackend.kt): office tasks, announcements and messages.
 * State: office tasks (assignee, creator, status, progress and a timeline of comments that every
 * action appends to), announcements with per-user read receipts, and each user's message inbox.
 * Task actions follow the task's flow: open → in_progress → pending_acceptance → completed, or back
 * to rejected with a reason; the other party gets a message for each hand-over. Home and todos read
 * the counts through the public members below.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.AddOfficeTaskCommentRequest
import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.model.DocumentSourceRefDto
import com.lorvetro.mobile.data.model.HomeOfficeTasksSectionDto
import com.lorvetro.mobile.data.model.MarkReadResultDto
import com.lorvetro.mobile.data.model.MobileMessageDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.OfficeTaskCommentDto
import com.lorvetro.mobile.data.model.OfficeTaskDto
import com.lorvetro.mobile.data.model.OfficeTaskNoteRequest
import com.lorvetro.mobile.data.model.OfficeTaskPermissionsDto
import com.lorvetro.mobile.data.model.OfficeTaskSubtaskDto
import com.lorvetro.mobile.data.model.RejectOfficeTaskRequest
import com.lorvetro.mobile.data.model.SimplePersonDto
import com.lorvetro.mobile.data.model.UpdateOfficeTaskProgressRequest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class OfficeArea(private val backend: MesBackend) {

    class Task(
        val id: Long, val docNo: String, val title: String, val description: String,
        val category: String, val categoryLabel: String, val priority: String,
        val assigneeId: Long, val creatorId: Long, val startDate: LocalDate, val dueDate: LocalDate?,
        val source: DocumentSourceRefDto? = null, val subtasks: List<OfficeTaskSubtaskDto> = emptyList(),
    ) {
        var status = "open"
        var progress = 0
        var rejectReason: String? = null
        var submittedAt: String? = null
        var acceptedAt: String? = null
        var completedAt: String? = null
        var updatedAt: String = now()
        val comments = ArrayList<OfficeTaskCommentDto>()
    }

    class Announcement(val dto: AnnouncementDto, val body: String)

    class Message(val id: String, val userId: Long, val title: String, val body: String, val createdAt: String, val route: String) {
        var readAt: String? = null
    }

    private val statusLabels = mapOf(
        "open" to "待处理", "in_progress" to "进行中", "pending_acceptance" to "待验收", "completed" to "已完成", "rejected" to "已退回",
    )
    private val priorityLabels = mapOf("normal" to "普通", "high" to "高", "urgent" to "紧急")
    private val workingStatuses = setOf("open", "in_progress", "rejected")

    val tasks = ArrayList<Task>()
    val announcements = ArrayList<Announcement>()
    /** (user id, announcement id) → read time. */
    val readReceipts = HashMap<Pair<Long, Long>, String>()
    val messages = ArrayList<Message>()
    private var nextCommentId = 1L
    private var nextMessageId = 1L

    init { seed() }

    // ---- what home and todos read ----

    /** Published announcements [user] has not read, pinned first, newest first. */
    fun unreadAnnouncements(user: MobileUserDto): List<AnnouncementDto> = backend.locked {
        sortedAnnouncements().filter { (user.id to it.dto.id) !in readReceipts }.map { announcementDto(it, user, withBody = false) }
    }

    /** Office tasks assigned to [user] still to be worked on, and [user]'s tasks waiting for acceptance. */
    fun officeTaskCounts(user: MobileUserDto): HomeOfficeTasksSectionDto = backend.locked {
        HomeOfficeTasksSectionDto(
            enabled = user.capabilities.canViewOfficeTasks,
            openAssignedCount = tasks.count { it.assigneeId == user.id && it.status in workingStatuses },
            pendingAcceptanceCount = tasks.count { it.creatorId == user.id && it.status == "pending_acceptance" },
        )
    }

    /** How many of [user]'s messages are unread. */
    fun unreadMessageCount(user: MobileUserDto): Int = backend.locked { messages.count { it.userId == user.id && it.readAt == null } }

    /** Puts a message into [userId]'s inbox; [route] must be a route the app registers. Other areas may call this. */
    fun notify(userId: Long, title: String, body: String, route: String): Unit = backend.locked {
        messages += Message("msg-${nextMessageId++}", userId, title, body, now(), route)
    }

    fun register() {
        // ---- office tasks ----
        backend.get("oa/tasks") { req ->
            val me = officeUser(req)
            val scope = req.q("scope") ?: "assigned"
            val status = req.q("status")
            val q = req.q("q")
            val list = backend.locked {
                tasks.filter { t ->
                    when (scope) {
                        "assigned" -> t.assigneeId == me.id && t.status != "completed"
                        "pending_acceptance" -> t.creatorId == me.id && t.status == "pending_acceptance"
                        "created" -> t.creatorId == me.id
                        else -> fieldError("scope", "不支持的任务分组：$scope")
                    }
                }.filter { status == null || it.status == status }
                    .filter { t -> q == null || listOfNotNull(t.docNo, t.title, t.source?.no).any { it.contains(q, ignoreCase = true) } }
                    .sortedWith(compareBy<Task, LocalDate?>(nullsLast()) { it.dueDate }.thenBy { it.id })
                    .map { taskDto(it, me) }
            }
            backend.page(req, list)
        }
        backend.get("oa/tasks/{task}") { req ->
            val me = officeUser(req)
            backend.ok(backend.locked { taskDto(visibleTask(req, me), me) })
        }
        backend.post("oa/tasks/{task}/progress") { req ->
            val me = officeUser(req)
            val body = req.body<UpdateOfficeTaskProgressRequest>()
            if (body.progress !in 0..100) fieldError("progress", "进度须在 0 到 100 之间")
            act(req, me, "进度已更新。") { t ->
                requireAssigneeWorking(t, me)
                t.progress = body.progress
                if (body.progress > 0 && t.status != "in_progress") t.status = "in_progress"
                log(t, me, "进度更新为 ${body.progress}%" + note(body.note))
            }
        }
        backend.post("oa/tasks/{task}/submit-acceptance") { req ->
            val me = officeUser(req)
            val body = req.body<OfficeTaskNoteRequest>()
            act(req, me, "已提交验收。") { t ->
                requireAssigneeWorking(t, me)
                t.status = "pending_acceptance"
                t.progress = 100
                t.rejectReason = null
                t.submittedAt = now()
                log(t, me, "提交验收" + note(body.note))
                notify(t.creatorId, "办公任务待验收", "${me.name} 提交了「${t.title}」的验收。", "office-tasks/${t.id}")
            }
        }
        backend.post("oa/tasks/{task}/accept") { req ->
            val me = officeUser(req)
            val body = req.body<OfficeTaskNoteRequest>()
            act(req, me, "已验收通过。") { t ->
                requireCreatorPending(t, me)
                t.status = "completed"
                t.acceptedAt = now()
                t.completedAt = t.acceptedAt
                log(t, me, "验收通过" + note(body.note))
                notify(t.assigneeId, "办公任务已验收", "「${t.title}」已由 ${me.name} 验收通过。", "office-tasks/${t.id}")
            }
        }
        backend.post("oa/tasks/{task}/reject-acceptance") { req ->
            val me = officeUser(req)
            val reason = req.body<RejectOfficeTaskRequest>().reason.trim()
            if (reason.isEmpty()) fieldError("reason", "请填写退回原因")
            act(req, me, "已退回整改。") { t ->
                requireCreatorPending(t, me)
                t.status = "rejected"
                t.rejectReason = reason
                log(t, me, "退回整改：$reason")
                notify(t.assigneeId, "办公任务被退回", "「${t.title}」被退回整改：$reason", "office-tasks/${t.id}")
            }
        }
        backend.post("oa/tasks/{task}/comments") { req ->
            val me = officeUser(req)
            val text = req.body<AddOfficeTaskCommentRequest>().body.trim()
            if (text.isEmpty()) fieldError("body", "请输入评论内容")
            act(req, me, "评论已发送。") { t -> log(t, me, text) }
        }

        // ---- announcements ----
        backend.get("oa/announcements") { req ->
            val me = announcementUser(req)
            val unreadOnly = req.q("filter") == "unread"
            val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 30
            backend.ok(backend.locked {
                sortedAnnouncements().filter { !unreadOnly || (me.id to it.dto.id) !in readReceipts }
                    .take(limit).map { announcementDto(it, me, withBody = false) }
            })
        }
        backend.get("oa/announcements/{announcement}") { req ->
            val me = announcementUser(req)
            backend.ok(backend.locked { announcementDto(announcement(req), me, withBody = true) })
        }
        backend.post("oa/announcements/{announcement}/read") { req ->
            val me = announcementUser(req)
            backend.ok(backend.locked {
                val a = announcement(req)
                val readAt = readReceipts.getOrPut(me.id to a.dto.id) { now() }
                MarkReadResultDto(a.dto.id, true, readAt, announcements.count { (me.id to it.dto.id) !in readReceipts })
            })
        }

        // ---- messages ----
        backend.get("messages") { req ->
            val me = req.me()
            val unreadOnly = req.q("filter") == "unread"
            val (list, unread) = backend.locked {
                val mine = messages.filter { it.userId == me.id }
                mine.filter { !unreadOnly || it.readAt == null }.sortedByDescending { it.createdAt }.map { messageDto(it) } to
                    mine.count { it.readAt == null }
            }
            backend.page(req, list, mapOf("unread_count" to unread))
        }
        backend.post("messages/read-all") { req ->
            val me = req.me()
            backend.ok(backend.locked {
                val unread = messages.filter { it.userId == me.id && it.readAt == null }
                val at = now()
                unread.forEach { it.readAt = at }
                mapOf("marked" to unread.size, "unread_count" to 0)
            })
        }
        backend.post("messages/{id}/read") { req ->
            val me = req.me()
            backend.ok(backend.locked {
                val m = messages.firstOrNull { it.id == req.param("id") && it.userId == me.id }
                    ?: throw ApiFail(404, "未找到对应记录或无权访问。")
                if (m.readAt == null) m.readAt = now()
                messageDto(m)
            })
        }
    }

    // ---- office task rules ----

    private fun officeUser(req: Req): MobileUserDto = req.me().also {
        if (!it.capabilities.canViewOfficeTasks) throw ApiFail(403, "您没有查看办公任务的权限。")
    }

    /** The task of the path; only its assignee and creator see it. */
    private fun visibleTask(req: Req, me: MobileUserDto): Task {
        val id = req.id("task")
        return tasks.firstOrNull { it.id == id && (it.assigneeId == me.id || it.creatorId == me.id) }
            ?: throw ApiFail(404, "未找到对应记录或无权访问。")
    }

    /** Runs [change] on the path's task under the lock and answers with the task as [me] now sees it. */
    private fun act(req: Req, me: MobileUserDto, message: String, change: (Task) -> Unit): Reply = backend.locked {
        val t = visibleTask(req, me)
        change(t)
        t.updatedAt = now()
        backend.ok(taskDto(t, me), message)
    }

    private fun requireAssigneeWorking(t: Task, me: MobileUserDto) {
        if (t.assigneeId != me.id) throw ApiFail(403, "只有执行人可以办理该任务。")
        if (t.status !in workingStatuses) throw ApiFail(409, "任务当前状态为「${statusLabels[t.status]}」，不能执行此操作。")
    }

    private fun requireCreatorPending(t: Task, me: MobileUserDto) {
        if (t.creatorId != me.id) throw ApiFail(403, "只有任务发起人可以验收。")
        if (t.status != "pending_acceptance") throw ApiFail(409, "任务当前状态为「${statusLabels[t.status]}」，不在待验收状态。")
    }

    private fun note(text: String?): String = text?.trim()?.takeIf { it.isNotEmpty() }?.let { "：$it" } ?: ""

    /** Appends an entry to the task's timeline (its comment list). */
    private fun log(t: Task, by: MobileUserDto, text: String) {
        t.comments += OfficeTaskCommentDto(nextCommentId++, by.id, by.name, text, now())
    }

    private fun person(id: Long) = backend.auth.user(id)!!.let { SimplePersonDto(it.id, it.name, it.employeeNo) }

    private fun taskDto(t: Task, me: MobileUserDto): OfficeTaskDto {
        val assignee = backend.auth.user(t.assigneeId)!!
        val working = t.assigneeId == me.id && t.status in workingStatuses
        val accepting = t.creatorId == me.id && t.status == "pending_acceptance"
        return OfficeTaskDto(
            id = t.id, docNo = t.docNo, title = t.title, description = t.description,
            category = t.category, categoryLabel = t.categoryLabel,
            priority = t.priority, priorityLabel = priorityLabels.getValue(t.priority),
            status = t.status, statusLabel = statusLabels.getValue(t.status), progress = t.progress,
            startDate = t.startDate.toString(), dueDate = t.dueDate?.toString(),
            isOverdue = t.dueDate != null && t.dueDate < today() && t.status != "completed",
            rejectReason = t.rejectReason, plantId = assignee.plants.first().id, plantName = assignee.plants.first().name,
            departmentName = assignee.departmentName, assignee = person(t.assigneeId), creator = person(t.creatorId),
            source = t.source,
            permissions = OfficeTaskPermissionsDto(
                canUpdateProgress = working, canSubmitAcceptance = working, canAccept = accepting, canReject = accepting,
                canComment = t.assigneeId == me.id || t.creatorId == me.id,
            ),
            subtasks = t.subtasks, comments = t.comments.toList(),
            submittedAt = t.submittedAt, acceptedAt = t.acceptedAt, completedAt = t.completedAt,
            createdAt = t.startDate.atTime(9, 0).atOffset(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            updatedAt = t.updatedAt,
        )
    }

    // ---- announcements and messages ----

    private fun announcementUser(req: Req): MobileUserDto = req.me().also {
        if (!it.capabilities.canViewAnnouncements) throw ApiFail(403, "您没有查看公告的权限。")
    }

    private fun announcement(req: Req): Announcement {
        val id = req.id("announcement")
        return announcements.firstOrNull { it.dto.id == id } ?: throw ApiFail(404, "未找到对应记录或无权访问。")
    }

    private fun sortedAnnouncements() =
        announcements.sortedWith(compareByDescending<Announcement> { it.dto.isPinned }.thenByDescending { it.dto.publishedAt })

    private fun announcementDto(a: Announcement, me: MobileUserDto, withBody: Boolean): AnnouncementDto {
        val readAt = readReceipts[me.id to a.dto.id]
        return a.dto.copy(isRead = readAt != null, readAt = readAt, body = if (withBody) a.body else null)
    }

    private fun messageDto(m: Message) = MobileMessageDto(m.id, m.title, m.body, m.readAt != null, m.createdAt, m.route)

    // ---- seed ----

    private fun seed() {
        val d = today()
        fun task(
            docNo: String, title: String, description: String, category: String, categoryLabel: String, priority: String,
            assignee: Long, creator: Long, start: Long, due: Long?, source: DocumentSourceRefDto? = null,
            subtasks: List<OfficeTaskSubtaskDto> = emptyList(),
        ) = Task(tasks.size + 1L, docNo, title, description, category, categoryLabel, priority, assignee, creator,
            d.minusDays(start), due?.let { d.plusDays(it) }, source, subtasks).also { tasks += it }
        fun entry(t: Task, by: Long, text: String) = log(t, backend.auth.user(by)!!, text)

        // 王强 (1) works on tasks from 赵磊 (4) and 孙丽 (5).
        task("OT-2405-001", "整理总装车间 5S 检查记录", "汇总本周 5S 巡检发现的问题，拍照留档并标注整改责任人。", "workshop", "车间管理", "normal", 1, 4, 2, 1)
        task("OT-2405-002", "编制二季度设备点检计划", "按设备台账编制二季度点检计划，注明点检周期与责任班组。", "equipment", "设备管理", "high", 1, 4, 6, 5,
            subtasks = listOf(OfficeTaskSubtaskDto("导出设备台账", true), OfficeTaskSubtaskDto("确认点检周期"), OfficeTaskSubtaskDto("分配责任班组"))).also {
            it.status = "in_progress"; it.progress = 40
            entry(it, 1, "进度更新为 40%：已完成 A 线设备清单整理")
            entry(it, 4, "B 线的两台注塑机请一并纳入。")
        }
        task("OT-2405-003", "提交工装夹具借用清单", "统计本月借出的工装夹具，核对归还情况。", "workshop", "车间管理", "normal", 1, 5, 10, -3)
        task("OT-2405-004", "更新班组安全培训签到表", "补齐三月份安全培训签到记录并扫描上传。", "safety", "安全管理", "normal", 1, 4, 8, 2).also {
            it.status = "pending_acceptance"; it.progress = 100; it.submittedAt = now()
            entry(it, 1, "提交验收：签到表已扫描上传")
        }
        task("OT-2405-005", "核对上月劳保用品发放台账", "核对劳保用品领用与台账记录是否一致。", "admin", "行政事务", "normal", 1, 5, 20, -10).also {
            it.status = "completed"; it.progress = 100; it.completedAt = now(); it.acceptedAt = it.completedAt
            entry(it, 5, "验收通过")
        }
        // Tasks of the other users.
        task("OT-2405-006", "来料检验异常汇总分析", "汇总上月来料检验不合格项，分析供应商质量趋势。", "quality", "质量改进", "high", 2, 4, 5, 4,
            source = DocumentSourceRefDto("incoming_inspection", "来料检验", 3, "IQC-2405-003")).also { it.status = "in_progress"; it.progress = 60 }
        task("OT-2405-007", "仓库月度盘点差异说明", "对盘点差异超过 1% 的物料逐项说明原因。", "warehouse", "仓储管理", "normal", 3, 4, 3, 3,
            source = DocumentSourceRefDto("stock_count", "盘点单", 2, "SC-2405-002"))
        task("OT-2405-008", "办公用品采购需求汇总", "收集各部门下月办公用品需求，形成采购申请。", "admin", "行政事务", "normal", 5, 4, 1, 7)
        task("OT-2405-009", "审阅员工手册修订稿", "审阅人事行政部提交的员工手册修订稿并反馈意见。", "admin", "行政事务", "urgent", 4, 5, 1, 2)

        fun announce(id: Long, title: String, category: String, categoryLabel: String, priority: String, pinned: Boolean,
                     ack: Boolean, daysAgo: Long, excerpt: String, body: String) {
            val published = d.minusDays(daysAgo).atTime(9, 30).atOffset(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            announcements += Announcement(AnnouncementDto(id, title, category, categoryLabel, priority, priorityLabels.getValue(priority),
                pinned, ack, published, "孙丽（人事行政部）", excerpt = excerpt), body)
        }
        announce(1, "关于劳动节放假安排的通知", "notice", "通知", "normal", true, false, 3,
            "5 月 1 日至 5 月 5 日放假调休，共 5 天。", "根据国家规定并结合生产计划，5 月 1 日至 5 月 5 日放假调休，共 5 天。4 月 27 日（周日）正常上班。节前请各车间做好设备停机检查与安全巡查。")
        announce(2, "安全生产月：全员消防演练通知", "safety", "安全", "urgent", false, true, 1,
            "本周五 14:00 全厂消防疏散演练，请全员参加。", "本周五 14:00 举行全厂消防疏散演练。警报响起后请按疏散路线有序撤离至东门集合点，各班组长负责清点人数。请阅读后确认知晓。")
        announce(3, "食堂菜单调整说明", "life", "生活", "normal", false, false, 6,
            "自下周一起午餐增加一档清淡套餐。", "自下周一起，员工食堂午餐增加一档清淡套餐，晚班夜宵供应时间延长至 01:00。")
        announce(4, "二季度质量月度例会纪要", "quality", "质量", "normal", false, false, 2,
            "会议通报了来料不良率与客诉处理进展。", "会议通报了来料不良率（1.8%）与两起客诉的处理进展，要求各车间本月内完成首件检验记录的电子化。")
        readReceipts[1L to 3L] = now()
        readReceipts[4L to 1L] = now()

        // Each user's inbox; every route is one the app registers.
        val inbox = listOf(
            Triple(1L, "新办公任务：整理总装车间 5S 检查记录", "office-tasks/1"),
            Triple(1L, "公告：安全生产月：全员消防演练通知", "announcements/2"),
            Triple(1L, "你的请假申请已提交", "approvals"),
            Triple(1L, "生产异常已处理", "exceptions"),
            Triple(2L, "新办公任务：来料检验异常汇总分析", "office-tasks/6"),
            Triple(2L, "有新的来料待检验", "incoming-inspections"),
            Triple(3L, "新办公任务：仓库月度盘点差异说明", "office-tasks/7"),
            Triple(3L, "盘点单待复核", "stock-counts"),
            Triple(4L, "办公任务待验收：更新班组安全培训签到表", "office-tasks/4"),
            Triple(4L, "有新的审批待处理", "approvals"),
            Triple(4L, "经营简报已更新", "executive-briefing"),
            Triple(5L, "新办公任务：办公用品采购需求汇总", "office-tasks/8"),
            Triple(5L, "有新的审批待处理", "approvals"),
        )
        inbox.forEachIndexed { i, (user, title, route) ->
            val at = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).minusHours((inbox.size - i) * 3L)
            messages += Message("msg-${nextMessageId++}", user, title, "点击查看详情。", at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), route)
        }
        messages.filter { it.route == "approvals" && it.userId == 1L || it.route == "exceptions" || it.route == "executive-briefing" }
            .forEach { it.readAt = it.createdAt }
    }

    companion object {
        fun today(): LocalDate = LocalDate.now(ZoneOffset.ofHours(8))
        fun now(): String = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}

/*
 * Part of the MES backend stand-in (see MesBackend.kt): OA approvals: meta, lists, detail, create, decide, withdraw, transfer.
 * Each approval follows the step template of its kind; submit, decide, transfer and withdraw change its
 * steps, approvers, decisions and status, and the lists, detail and meta are read from that state.
 * Other areas follow approvals through [ApprovalsArea.listeners] (the attendance area mends a day when
 * a correction is approved) and read them through inbox/submitted/dto.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.ApprovalDecisionDto
import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.ApprovalKindOptionDto
import com.lorvetro.mobile.data.model.ApprovalMetaDto
import com.lorvetro.mobile.data.model.ApprovalPayloadDto
import com.lorvetro.mobile.data.model.ApprovalPlantMetaDto
import com.lorvetro.mobile.data.model.ApprovalPlantRefDto
import com.lorvetro.mobile.data.model.ApprovalStepDto
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.model.DecideApprovalResultDto
import com.lorvetro.mobile.data.model.LeaveBalanceDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.OptionItemDto
import com.lorvetro.mobile.data.model.SimplePersonDto
import com.lorvetro.mobile.data.model.SubmitApprovalRequest
import com.lorvetro.mobile.data.model.SubmitApprovalResultDto
import com.lorvetro.mobile.data.model.TransferApprovalRequest
import com.lorvetro.mobile.data.model.TransferApprovalResultDto
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.data.model.WithdrawApprovalRequest
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject

class ApprovalsArea(private val backend: MesBackend) {

    /** One step of an approval's flow: who may decide it ("any": the first of them) and its state. */
    class Step(val label: String, val mode: String, val approverIds: MutableList<Long>, var state: String = "upcoming")

    /** An approval as the server keeps it; [request] holds what its requester submitted. */
    class Record(val id: Long, val docNo: String, val requesterId: Long, val request: SubmitApprovalRequest, val steps: List<Step>, val createdAt: String) {
        var status = "pending"
        /** 1-based index into [steps]. */
        var currentStep = 1
        var updatedAt = createdAt
        val decisions = mutableListOf<ApprovalDecisionDto>()
        val step: Step get() = steps[currentStep - 1]
    }

    /**
     * Called under the backend lock after each change with the event ("submitted", "advanced",
     * "transferred", "approved", "rejected", "withdrawn") and the approval. An approved
     * office.attendance_correction carries request.attendanceExceptionId, workDate, clockIn and clockOut.
     */
    val listeners: MutableList<(String, Record) -> Unit> = CopyOnWriteArrayList()

    /** Every approval, oldest first; read and change it under backend.locked. */
    val records = mutableListOf<Record>()
    private var nextId = 1001L

    private val zone = ZoneOffset.ofHours(8)
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private fun now(): String = OffsetDateTime.now(zone).format(stamp)

    private val kindLabels = linkedMapOf("office.leave" to "请假", "office.overtime" to "加班", "office.attendance_correction" to "补卡")
    /** The kinds each plant enables: plant 2 only runs overtime requests on mobile. */
    private val plantKinds = mapOf(1L to kindLabels.keys.toList(), 2L to listOf("office.overtime"))
    private val statusLabels = mapOf("pending" to "审批中", "approved" to "已通过", "rejected" to "已驳回", "withdrawn" to "已撤回")
    val leaveTypes = listOf(OptionItemDto("annual", "年假"), OptionItemDto("personal", "事假"), OptionItemDto("sick", "病假"), OptionItemDto("compensatory", "调休"))
    /** Hours granted this year for the leave types that draw on a balance. */
    private val grantedHours = mapOf("annual" to BigDecimal(40), "compensatory" to BigDecimal(16))

    private fun template(kind: String): List<Step> = when (kind) {
        "office.leave" -> listOf(Step("部门主管审批", "single", mutableListOf(4)), Step("人事审批", "single", mutableListOf(5)))
        "office.overtime" -> listOf(Step("部门主管审批", "single", mutableListOf(4)))
        else -> listOf(Step("考勤专员审核", "any", mutableListOf(5, 4)))
    }

    private fun user(id: Long): MobileUserDto = backend.auth.user(id)!!
    private fun fmt(hours: BigDecimal): String = hours.setScale(2, RoundingMode.HALF_UP).toPlainString()
    private fun leaveLabel(code: String?) = leaveTypes.firstOrNull { it.value == code }?.label

    private fun leaveHours(userId: Long, code: String, status: String): BigDecimal = records
        .filter { it.requesterId == userId && it.status == status && it.request.kind == "office.leave" && it.request.leaveType == code }
        .fold(BigDecimal.ZERO) { sum, r -> sum + BigDecimal(r.request.leaveHours) }

    /** Balances: granted less approved (used) and pending (reserved) leave. */
    fun balances(userId: Long): List<LeaveBalanceDto> = grantedHours.map { (code, granted) ->
        val used = leaveHours(userId, code, "approved")
        LeaveBalanceDto(code, leaveLabel(code)!!, fmt(granted - used - leaveHours(userId, code, "pending")), fmt(granted), fmt(used))
    }

    private fun meta(user: MobileUserDto): ApprovalMetaDto {
        val canSubmit = user.capabilities.canSubmitApprovals
        return ApprovalMetaDto(
            canSubmit = canSubmit, canDecide = user.capabilities.canDecideApprovals, defaultPlantId = user.plants.firstOrNull()?.id,
            plants = if (!canSubmit) emptyList() else user.plants.map { p ->
                ApprovalPlantMetaDto(p.id, p.code, p.name, p.timezone, plantKinds[p.id].orEmpty().map { ApprovalKindOptionDto(it, kindLabels.getValue(it)) })
            },
            leaveTypes = leaveTypes, leaveBalances = balances(user.id),
        )
    }

    private fun summary(req: SubmitApprovalRequest): String = when (req.kind) {
        "office.leave" -> "${leaveLabel(req.leaveType)} ${req.leaveStart} ~ ${req.leaveEnd}，共 ${req.leaveHours} 小时"
        "office.overtime" -> "加班 ${req.workDate}，共 ${req.overtimeHours} 小时"
        else -> "补卡 ${req.workDate}：上班 ${req.clockIn?.takeLast(5)}，下班 ${req.clockOut?.takeLast(5)}"
    }

    /** The approval as [viewerId] sees it, with that user's can_* flags. */
    fun dto(r: Record, viewerId: Long): ApprovalDto {
        val req = r.request
        val requester = user(r.requesterId)
        val canDecide = r.status == "pending" && viewerId in r.step.approverIds
        val plant = backend.auth.plants.first { it.id == req.plantId }
        return ApprovalDto(
            id = r.id, docNo = r.docNo, kind = req.kind, kindLabel = kindLabels.getValue(req.kind), title = req.title,
            description = req.description, status = r.status, statusLabel = statusLabels.getValue(r.status),
            currentStep = r.currentStep, currentStepLabel = if (r.status == "pending") r.step.label else "流程已结束",
            stepMode = r.step.mode, payloadSummary = summary(req),
            payload = ApprovalPayloadDto(leaveLabel(req.leaveType), req.leaveStart, req.leaveEnd, req.leaveHours, req.workDate, req.clockIn, req.clockOut, req.overtimeHours),
            plant = ApprovalPlantRefDto(plant.id, plant.name, plant.timezone),
            requester = SimplePersonDto(requester.id, requester.name, requester.employeeNo),
            canDecide = canDecide, canWithdraw = r.status == "pending" && viewerId == r.requesterId, canTransfer = canDecide,
            createdAt = r.createdAt, updatedAt = r.updatedAt,
            steps = r.steps.mapIndexed { i, s -> ApprovalStepDto(i + 1, s.label, s.mode, s.state, s.approverIds.map { user(it).name }) },
            decisions = r.decisions.toList(),
        )
    }

    /** Pending approvals whose current step awaits [userId]. */
    fun inbox(userId: Long): List<Record> = records.filter { it.status == "pending" && userId in it.step.approverIds }
    fun handled(userId: Long): List<Record> =
        records.filter { r -> r.decisions.any { it.actorId == userId && it.action in setOf("approve", "reject", "transfer") } }
    fun submitted(userId: Long, status: String? = null): List<Record> =
        records.filter { it.requesterId == userId && (status == null || it.status == status) }

    private fun find(id: Long, user: MobileUserDto): Record = records.firstOrNull { r ->
        r.id == id && (r.requesterId == user.id || r.steps.any { user.id in it.approverIds } || r.decisions.any { it.actorId == user.id })
    } ?: throw ApiFail(404, "未找到对应记录或无权访问。")

    /** A 409 that hands back the approval as it now stands, so the app can show it. */
    private fun conflict(r: Record, user: MobileUserDto, message: String): Nothing = throw ApiFail(409, message, code = "approval_conflict",
        data = buildJsonObject { put("approval", MesBackend.json.encodeToJsonElement(ApprovalDto.serializer(), dto(r, user.id))) })

    private fun changed(event: String, r: Record) {
        r.updatedAt = now()
        listeners.forEach { it(event, r) }
    }

    private fun date(field: String, text: String?): LocalDate =
        runCatching { LocalDate.parse(text!!.trim()) }.getOrElse { fieldError(field, "日期格式应为 YYYY-MM-DD。") }
    private fun time(field: String, text: String?): LocalDateTime =
        runCatching { LocalDateTime.parse(text!!.trim(), clock) }.getOrElse { fieldError(field, "时间格式应为 YYYY-MM-DD HH:mm。") }
    private fun hours(field: String, text: String?): BigDecimal =
        text?.trim()?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: fieldError(field, "时长须为大于 0 的数字。")

    fun submit(user: MobileUserDto, body: SubmitApprovalRequest, createdAt: String = now()): Record = backend.locked {
        if (!user.capabilities.canSubmitApprovals) throw ApiFail(403, "您没有发起审批的权限。")
        if (user.plants.none { it.id == body.plantId }) fieldError("plant_id", "只能在所属工厂发起申请。")
        if (body.kind !in plantKinds[body.plantId].orEmpty()) fieldError("kind", "该工厂未启用此审批流程。")
        if (body.title.isBlank()) fieldError("title", "请填写申请标题。")
        val request = when (body.kind) {
            "office.leave" -> {
                val type = leaveTypes.firstOrNull { it.value == body.leaveType } ?: fieldError("leave_type", "请选择有效的请假类型。")
                if (date("leave_start", body.leaveStart) > date("leave_end", body.leaveEnd)) fieldError("leave_end", "结束日期不能早于开始日期。")
                val hours = hours("leave_hours", body.leaveHours)
                balances(user.id).firstOrNull { it.code == type.value }?.let {
                    if (hours > BigDecimal(it.remainingHours)) fieldError("leave_hours", "${type.label}余额不足，剩余 ${it.remainingHours} 小时。")
                }
                body.copy(leaveStart = body.leaveStart!!.trim(), leaveEnd = body.leaveEnd!!.trim(), leaveHours = fmt(hours))
            }
            "office.overtime" -> body.copy(workDate = date("work_date", body.workDate).toString(), overtimeHours = fmt(hours("overtime_hours", body.overtimeHours)))
            else -> {
                date("work_date", body.workDate)
                if (!time("clock_out", body.clockOut).isAfter(time("clock_in", body.clockIn))) fieldError("clock_out", "下班时间须晚于上班时间。")
                body
            }
        }
        val id = nextId++
        val record = Record(id, "OA-${createdAt.take(10).replace("-", "")}-$id", user.id, request.copy(title = body.title.trim(), idempotencyKey = null), template(body.kind), createdAt)
        record.step.state = "current"
        record.decisions += ApprovalDecisionDto("发起申请", user.id, user.name, "submit", "提交", body.description, createdAt)
        records += record
        changed("submitted", record)
        record
    }

    /** Approves or rejects the current step; answers with the approval and a message for the banner. */
    fun decide(user: MobileUserDto, id: Long, body: DecideApprovalRequest): Pair<Record, String> = backend.locked {
        val r = find(id, user)
        if (r.status != "pending" || (body.expectedStatus ?: r.status) != r.status || (body.expectedStep ?: r.currentStep) != r.currentStep) {
            conflict(r, user, "该审批单已被他人处理或已流转，已为您刷新为最新状态。")
        }
        val step = r.step
        if (user.id !in step.approverIds) throw ApiFail(403, "您不是当前节点的审批人。")
        val note = body.note?.trim()?.takeIf { it.isNotEmpty() }
        when (body.action) {
            "approve" -> {
                r.decisions += ApprovalDecisionDto(step.label, user.id, user.name, "approve", "同意", note, now())
                step.state = "completed"
                if (r.currentStep < r.steps.size) {
                    r.currentStep++
                    r.step.state = "current"
                    changed("advanced", r)
                    r to "已同意，流转至「${r.step.label}」。"
                } else {
                    r.status = "approved"
                    changed("approved", r)
                    r to "审批已通过。"
                }
            }
            "reject" -> {
                if (note == null) fieldError("note", "驳回申请必须填写原因。")
                r.decisions += ApprovalDecisionDto(step.label, user.id, user.name, "reject", "驳回", note, now())
                step.state = "rejected"
                r.status = "rejected"
                changed("rejected", r)
                r to "已驳回该申请。"
            }
            else -> fieldError("action", "不支持的审批动作。")
        }
    }

    /** Users of the approval's plant who may decide approvals, other than [user], the requester and the step's approvers. */
    fun candidates(r: Record, user: MobileUserDto): List<TransferCandidateDto> = backend.auth.accounts.map { it.user }.filter { u ->
        u.capabilities.canDecideApprovals && u.plants.any { it.id == r.request.plantId } && u.id != user.id && u.id != r.requesterId && u.id !in r.step.approverIds
    }.map { TransferCandidateDto(it.id, it.name, it.employeeNo, it.departmentName) }

    fun transfer(user: MobileUserDto, id: Long, body: TransferApprovalRequest): Record = backend.locked {
        val r = find(id, user)
        if (r.status != "pending" || (body.expectedStep ?: r.currentStep) != r.currentStep) conflict(r, user, "该审批节点已流转，已为您刷新为最新状态。")
        if (user.id !in r.step.approverIds) throw ApiFail(403, "您不是当前节点的审批人。")
        val target = candidates(r, user).firstOrNull { it.id == body.targetUserId } ?: fieldError("target_user_id", "请选择同工厂具备审批权限的人员。")
        if (body.reason.isBlank()) fieldError("reason", "请填写转交原因。")
        r.step.approverIds.remove(user.id)
        r.step.approverIds += target.id
        r.decisions += ApprovalDecisionDto(r.step.label, user.id, user.name, "transfer", "转交给${target.name}", body.reason.trim(), now())
        changed("transferred", r)
        r
    }

    fun withdraw(user: MobileUserDto, id: Long, note: String?): Record = backend.locked {
        val r = find(id, user)
        if (r.requesterId != user.id) throw ApiFail(403, "只能撤回本人发起的申请。")
        if (r.status != "pending") conflict(r, user, "该申请已结束审批，无法撤回，已为您刷新为最新状态。")
        r.step.state = "upcoming"
        r.status = "withdrawn"
        r.decisions += ApprovalDecisionDto("撤回申请", user.id, user.name, "withdraw", "撤回", note?.trim()?.takeIf { it.isNotEmpty() }, now())
        changed("withdrawn", r)
        r
    }

    private fun list(req: Req, deciders: Boolean, pick: (Long) -> List<Record>): Reply {
        val me = req.me()
        if (deciders && !me.capabilities.canDecideApprovals) throw ApiFail(403, "您没有审批权限。")
        val q = req.q("q")
        val items = backend.locked {
            pick(me.id).filter { q == null || it.docNo.contains(q, true) || it.request.title.contains(q, true) }
                .sortedByDescending { it.id }.map { dto(it, me.id) }
        }
        return backend.page(req, items)
    }

    fun register() {
        backend.get("oa/approvals/meta") { req -> backend.ok(backend.locked { meta(req.me()) }) }
        backend.get("oa/approvals/inbox") { req -> list(req, true) { inbox(it) } }
        backend.get("oa/approvals/handled") { req -> list(req, true) { handled(it) } }
        backend.get("oa/approvals/submitted") { req -> list(req, false) { submitted(it, req.q("status")) } }
        backend.get("oa/approvals/{approval}") { req ->
            backend.ok(backend.locked { dto(find(req.id("approval"), req.me()), req.me().id) })
        }
        backend.post("oa/approvals") { req ->
            backend.idempotent(req, "approvals.submit") {
                val r = submit(req.me(), req.body())
                backend.ok(SubmitApprovalResultDto(approval = dto(r, req.me().id)), "申请已提交，等待「${r.step.label}」审批。")
            }
        }
        backend.get("oa/approvals/{approval}/transfer-candidates") { req ->
            val me = req.me()
            backend.ok(backend.locked {
                val r = find(req.id("approval"), me)
                if (r.status != "pending" || me.id !in r.step.approverIds) throw ApiFail(403, "您不是当前节点的审批人。")
                candidates(r, me)
            })
        }
        backend.post("oa/approvals/{approval}/decide") { req ->
            backend.idempotent(req, "approvals.decide.${req.param("approval")}") {
                val (r, message) = decide(req.me(), req.id("approval"), req.body())
                backend.ok(DecideApprovalResultDto(approval = dto(r, req.me().id)), message)
            }
        }
        backend.post("oa/approvals/{approval}/withdraw") { req ->
            backend.idempotent(req, "approvals.withdraw.${req.param("approval")}") {
                val r = withdraw(req.me(), req.id("approval"), req.body<WithdrawApprovalRequest>().note)
                backend.ok(DecideApprovalResultDto(approval = dto(r, req.me().id)), "已撤回该申请。")
            }
        }
        backend.post("oa/approvals/{approval}/transfer") { req ->
            val r = transfer(req.me(), req.id("approval"), req.body())
            backend.ok(TransferApprovalResultDto(dto(r, req.me().id)), "已转交至${user(r.step.approverIds.last()).name}。")
        }
        backend.home.approvalInbox = { user -> backend.locked { inbox(user.id).sortedByDescending { it.id }.map { dto(it, user.id) } } }
        backend.home.pendingSubmittedCount = { user -> backend.locked { submitted(user.id, "pending").size } }
        seed()
    }

    /**
     * Seeded through the same rules as the routes: a page and more of requests awaiting the manager
     * (赵磊), leaves the manager passed on to HR (孙丽), finished ones, and a correction either may decide.
     */
    private fun seed() {
        val today = LocalDate.now(zone)
        val reasons = listOf(
            "家中老人住院需陪护", "孩子学校家长会", "办理房产过户手续", "年度体检", "回老家参加婚礼", "感冒发烧需就医",
            "赶制华东客户订单", "设备大修配合调试", "月底盘点加班", "新产线试生产跟线", "处理客户质量投诉", "接待审核准备资料",
        )
        fun at(hoursAgo: Long) = OffsetDateTime.now(zone).minusHours(hoursAgo).format(stamp)
        fun leave(plant: Long, type: String, day: LocalDate, hours: String, reason: String) = SubmitApprovalRequest(
            plant, "office.leave", "${leaveLabel(type)}申请：$reason", reason, leaveType = type,
            leaveStart = day.toString(), leaveEnd = day.toString(), leaveHours = hours,
        )
        fun overtime(plant: Long, day: LocalDate, hours: String, reason: String) = SubmitApprovalRequest(
            plant, "office.overtime", "加班申请：$reason", reason, workDate = day.toString(), overtimeHours = hours,
        )
        val manager = user(4)
        val office = user(5)
        // Finished and forwarded ones first, so the pending ones are the newest.
        submit(user(1), leave(1, "annual", today.minusDays(20), "8", reasons[4]), at(500)).also { decide(manager, it.id, DecideApprovalRequest("approve")); decide(office, it.id, DecideApprovalRequest("approve", "已备案")) }
        submit(user(2), overtime(2, today.minusDays(12), "3", reasons[7]), at(300)).also { decide(manager, it.id, DecideApprovalRequest("approve")) }
        submit(user(3), leave(1, "personal", today.minusDays(8), "4", reasons[2]), at(200)).also { decide(manager, it.id, DecideApprovalRequest("reject", "月底盘点期间请调整时间")) }
        submit(user(1), overtime(1, today.minusDays(5), "2", reasons[8]), at(150)).also { withdraw(user(1), it.id, "计划取消") }
        repeat(2) { i -> submit(user(2 + i.toLong()), leave(1, "sick", today.plusDays(2L + i), "8", reasons[5]), at(120L - i)).also { decide(manager, it.id, DecideApprovalRequest("approve")) } }
        submit(user(1), SubmitApprovalRequest(1, "office.attendance_correction", "补卡申请（${today.minusDays(2)}）", "下班忘记打卡",
            workDate = today.minusDays(2).toString(), clockIn = "${today.minusDays(2)} 08:30", clockOut = "${today.minusDays(2)} 17:40"), at(100))
        for (i in 0 until 24) {
            val requester = user(1L + i % 3)
            val day = today.plusDays(1L + i % 10)
            val plant = if (i % 6 == 5) 2L else 1L
            val request = if (i % 2 == 1 || plant == 2L) overtime(plant, day, "${2 + i % 3}", reasons[6 + i % 6])
            else leave(plant, if (i % 4 == 0) "personal" else "compensatory", day, "4", reasons[i % 6])
            submit(requester, request, at(96L - i * 3))
        }
    }
}

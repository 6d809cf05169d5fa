/*
 * Part of the MES backend stand-in (see MesBackend.kt): production tasks, task actions, production exceptions, scan and MES options.
 *
 * State: the seeded plants' work orders, their operations and the dispatch tasks handed to
 * operators or teams, each with its equipment, quantities, work log and reports; and the production
 * exceptions raised against them. Starting, pausing, reporting and resolving change this state, and
 * every later read shows the change. Other areas read `workOrders`, `operations`, `dispatches` and
 * `exceptions` (e.g. to count open tasks and open exceptions) and `taskDto` to render a task; quality
 * inspects the reported quantity awaiting inspection on `operations` and releases it (acceptedQty).
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.DefectReasonDto
import com.lorvetro.mobile.data.model.EquipmentSummaryDto
import com.lorvetro.mobile.data.model.MesOptionsDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.MyWorkLogDto
import com.lorvetro.mobile.data.model.OperationSummaryDto
import com.lorvetro.mobile.data.model.OptionItemDto
import com.lorvetro.mobile.data.model.PauseTaskRequest
import com.lorvetro.mobile.data.model.PauseTaskResultDto
import com.lorvetro.mobile.data.model.ProductionDefectSummaryDto
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.model.ProductionReportSummaryDto
import com.lorvetro.mobile.data.model.ReportExceptionRequest
import com.lorvetro.mobile.data.model.ReportExceptionResultDto
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.model.ReportProductionResultDto
import com.lorvetro.mobile.data.model.ResolveExceptionRequest
import com.lorvetro.mobile.data.model.ScanMatchDto
import com.lorvetro.mobile.data.model.ScanResolveDataDto
import com.lorvetro.mobile.data.model.ScanResultDto
import com.lorvetro.mobile.data.model.SimplePersonDto
import com.lorvetro.mobile.data.model.SopDto
import com.lorvetro.mobile.data.model.StartTaskRequest
import com.lorvetro.mobile.data.model.StartTaskResultDto
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.model.TaskPermissionsDto
import com.lorvetro.mobile.data.model.WorkCenterSummaryDto
import com.lorvetro.mobile.data.model.WorkOrderSummaryDto
import com.lorvetro.mobile.data.model.WorkTeamSummaryDto
import java.math.BigDecimal
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Plain quantity text: "40", "2.5", "0". */
private fun BigDecimal.qty(): String = stripTrailingZeros().toPlainString()

class ProductionArea(private val backend: MesBackend) {

    class WorkOrder(
        val id: Long, val docNo: String, val plantId: Long, val productCode: String, val productName: String,
        val drawingNo: String?, val unitName: String, val plannedQty: BigDecimal,
    ) {
        var status = "released"
        var completedQty: BigDecimal = BigDecimal.ZERO
        var scrapQty: BigDecimal = BigDecimal.ZERO
    }

    class Operation(
        val id: Long, val workOrder: WorkOrder, val sequence: Int, val name: String, val workCenter: WorkCenterSummaryDto,
        val plannedQty: BigDecimal, val inspectionRequirement: String? = null, val sop: SopDto? = null,
    ) {
        val inspectionRequired get() = inspectionRequirement != null
        var status = "pending"
        var goodQty: BigDecimal = BigDecimal.ZERO
        var scrapQty: BigDecimal = BigDecimal.ZERO
        var reworkQty: BigDecimal = BigDecimal.ZERO
        var acceptedQty: BigDecimal = BigDecimal.ZERO
        var inspectedQty: BigDecimal = BigDecimal.ZERO
        var inspectionRejectedQty: BigDecimal = BigDecimal.ZERO
        var awaitingInspectionQty: BigDecimal = BigDecimal.ZERO
    }

    class Team(val dto: WorkTeamSummaryDto, val memberIds: Set<Long>)

    class Dispatch(
        val id: Long, val docNo: String, val operation: Operation, val plannedQty: BigDecimal, val assigneeId: Long?,
        val team: Team?, val availableEquipment: List<EquipmentSummaryDto>,
        val plannedStartAt: String, val plannedEndAt: String,
    ) {
        var status = "assigned"
        var goodQty: BigDecimal = BigDecimal.ZERO
        var scrapQty: BigDecimal = BigDecimal.ZERO
        var reworkQty: BigDecimal = BigDecimal.ZERO
        var startedAt: String? = null
        var completedAt: String? = null
        var equipment: EquipmentSummaryDto? = null
        /** The open work log: its id and start, null while nobody works on the task. */
        var workLogId: Long? = null
        var workLogStartedAt: OffsetDateTime? = null
        var pauseReason: OptionItemDto? = null
        var pauseNote: String? = null
        val reports = ArrayList<ProductionReportSummaryDto>()
        val processedQty: BigDecimal get() = goodQty + scrapQty + reworkQty
        val isOpen get() = status != "completed"
        fun isMine(userId: Long) = assigneeId == userId || team?.memberIds?.contains(userId) == true
    }

    /** One exception; [dto] holds its fields with can_resolve left false (it is set per reader). */
    class ExceptionRecord(var dto: ProductionExceptionSummaryDto, val plantId: Long)

    private val zone = ZoneOffset.ofHours(8)
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    private fun now(): OffsetDateTime = OffsetDateTime.now(zone).withNano(0)
    private fun at(time: OffsetDateTime) = time.format(stamp)
    private fun today() = now().format(DateTimeFormatter.BASIC_ISO_DATE)
    private var nextId = 20_000L
    private val counters = HashMap<String, Int>()
    private fun docNo(prefix: String): String {
        val key = "$prefix-${today()}"
        val n = (counters[key] ?: 0) + 1
        counters[key] = n
        return "$key-%03d".format(n)
    }

    // ---- options ----

    val options = MesOptionsDto(
        pauseReasons = listOf(
            OptionItemDto("equipment_failure", "设备故障"), OptionItemDto("material_shortage", "缺料待料"),
            OptionItemDto("quality_hold", "质量待确认"), OptionItemDto("shift_change", "交接班"),
            OptionItemDto("other", "其他"),
        ),
        exceptionTypes = listOf(
            OptionItemDto("equipment", "设备"), OptionItemDto("material", "物料"),
            OptionItemDto("quality", "质量"), OptionItemDto("process", "工艺"),
        ),
        defectReasons = listOf(
            DefectReasonDto(1, "D01", "尺寸超差", "D01 尺寸超差", "加工"),
            DefectReasonDto(2, "D02", "表面划伤", "D02 表面划伤", "外观"),
            DefectReasonDto(3, "D03", "毛刺未清", "D03 毛刺未清", "加工"),
            DefectReasonDto(4, "D04", "材料缺陷", "D04 材料缺陷", "来料"),
        ),
    )

    // ---- seed ----

    private fun equipment(id: Long, code: String, name: String) = EquipmentSummaryDto(id, code, name, "$code $name")
    private val cnc1 = equipment(1, "CNC-01", "数控车床 CK6150")
    private val cnc2 = equipment(2, "CNC-02", "数控车床 CK6150")
    private val vmc1 = equipment(3, "MC-01", "立式加工中心 VMC850")
    private val grinder = equipment(5, "GR-01", "外圆磨床 M1432")

    private val machining = WorkCenterSummaryDto("机加工中心", "机加车间")
    private val assembly = WorkCenterSummaryDto("总装线", "总装车间")
    private val grinding = WorkCenterSummaryDto("精磨工段", "二厂机加车间")
    private val machiningTeam = Team(WorkTeamSummaryDto(1, "T-JJ1", "机加一班"), setOf(1))
    private val assemblyTeam = Team(WorkTeamSummaryDto(2, "T-ZZ1", "总装一班"), setOf(1, 4))
    private val grindingTeam = Team(WorkTeamSummaryDto(3, "T-JM2", "二厂精磨班"), setOf(4))

    val workOrders = listOf(
        WorkOrder(101, "WO-20250601-001", 1, "P-1001", "电机端盖", "DG-1001-A", "件", BigDecimal(200)),
        WorkOrder(102, "WO-20250601-002", 1, "P-2003", "减速器壳体", "DG-2003-B", "件", BigDecimal(120)),
        WorkOrder(103, "WO-20250602-003", 1, "P-3010", "电机总成", "DG-3010", "台", BigDecimal(50)),
        WorkOrder(104, "WO-20250603-004", 2, "P-4002", "传动轴", "DG-4002-C", "根", BigDecimal(80)),
    )
    private fun wo(id: Long) = workOrders.first { it.id == id }

    val operations = listOf(
        Operation(1001, wo(101), 10, "下料", machining, BigDecimal(200)),
        Operation(1002, wo(101), 20, "CNC精加工", machining, BigDecimal(200), "首件检验 + 每 20 件巡检",
            SopDto(1, "CNC精加工作业指导书", "V2.1", "active", "生效", "2025-05-01",
                "1. 开机前检查主轴润滑与冷却液液位；2. 首件加工完成后送检，合格后方可批量生产；3. 每 20 件自检关键尺寸 Φ52H7。")),
        Operation(1003, wo(101), 30, "去毛刺", machining, BigDecimal(200)),
        Operation(2001, wo(102), 10, "粗铣", machining, BigDecimal(120)),
        Operation(2002, wo(102), 20, "精铣", machining, BigDecimal(120), "首件检验"),
        Operation(3001, wo(103), 10, "总装", assembly, BigDecimal(50), "成品全检"),
        Operation(4001, wo(104), 10, "外圆精磨", grinding, BigDecimal(80)),
    )
    private fun op(id: Long) = operations.first { it.id == id }

    val dispatches = ArrayList<Dispatch>()
    val exceptions = ArrayList<ExceptionRecord>()
    /** (user, exception idempotency key of a pause) → the exception it opened. */
    private val pauseExceptions = HashMap<String, ExceptionRecord>()

    init {
        val start = now().minusHours(3)
        val plan = { days: Long -> at(now().toLocalDate().plusDays(days).atTime(8, 0).atOffset(zone)) }
        fun dispatch(id: Long, operation: Long, planned: Int, assignee: Long?, team: Team?, eq: List<EquipmentSummaryDto>) =
            Dispatch(id, "PG-20250601-%04d".format(id - 5000), op(operation), BigDecimal(planned), assignee, team, eq, plan(0), plan(2))
                .also { dispatches += it }

        op(1001).apply { status = "completed"; goodQty = BigDecimal(200) }
        dispatch(5006, 1001, 200, 1, machiningTeam, listOf()).apply {
            status = "completed"; goodQty = BigDecimal(200); startedAt = at(start.minusDays(1)); completedAt = at(start.minusHours(20))
            reports += ProductionReportSummaryDto(1, "BG-20250531-001", "200", operatorName = "王强", reportedAt = completedAt!!, statusLabel = "已过账")
        }
        wo(101).status = "in_progress"
        op(1002).apply { status = "in_progress"; goodQty = BigDecimal(80); scrapQty = BigDecimal(2); acceptedQty = BigDecimal(50); inspectedQty = BigDecimal(50); awaitingInspectionQty = BigDecimal(30) }
        dispatch(5001, 1002, 100, 1, machiningTeam, listOf(cnc1, cnc2)).apply {
            status = "in_progress"; goodQty = BigDecimal(60); scrapQty = BigDecimal(2); startedAt = at(start)
            equipment = cnc1; workLogId = 7001; workLogStartedAt = start
            reports += ProductionReportSummaryDto(2, "BG-20250601-001", "60", "2", statusLabel = "已过账", operatorName = "王强",
                reportedAt = at(start.plusHours(2)), defects = listOf(ProductionDefectSummaryDto(1, "尺寸超差", "2")))
        }
        dispatch(5002, 1002, 100, 1, machiningTeam, listOf(cnc1, cnc2)).apply {
            status = "paused"; goodQty = BigDecimal(20); startedAt = at(start.minusHours(4)); equipment = cnc2
            pauseReason = options.pauseReasons[0]; pauseNote = "主轴异响"
        }
        dispatch(5003, 2001, 120, 1, machiningTeam, listOf(vmc1))
        dispatch(5004, 2002, 120, 1, machiningTeam, listOf(vmc1))
        dispatch(5005, 3001, 50, null, assemblyTeam, listOf())
        dispatch(5007, 4001, 80, 4, grindingTeam, listOf(grinder))
        dispatch(5008, 1003, 200, 1, machiningTeam, listOf())

        exceptions += ExceptionRecord(ProductionExceptionSummaryDto(
            9001, "YC-20250601-001", "equipment", "设备", "open", "待处理", "CNC-02 主轴异响，已停机待检修",
            workOrderId = 101, workOrderNo = "WO-20250601-001", productionOperationId = 1002, operationName = "CNC精加工",
            operationDispatchId = 5002, workCenterName = "机加工中心", equipmentName = "CNC-02 数控车床 CK6150",
            reporterId = 1, reporterName = "王强", reportedAt = at(start.minusHours(1)),
        ), 1)
        exceptions += ExceptionRecord(ProductionExceptionSummaryDto(
            9002, "YC-20250531-004", "material", "物料", "resolved", "已处理", "铝锭批次 L2405-18 硬度偏高，下料刀具磨损快",
            resolution = "已更换为批次 L2405-21，原批次退回供应商", workOrderId = 101, workOrderNo = "WO-20250601-001",
            productionOperationId = 1001, operationName = "下料", operationDispatchId = 5006, workCenterName = "机加工中心",
            reporterId = 1, reporterName = "王强", reportedAt = at(start.minusDays(1)), resolverName = "李敏",
            resolvedAt = at(start.minusHours(22)),
        ), 1)
    }

    // ---- reading ----

    private fun previous(o: Operation) =
        operations.filter { it.workOrder === o.workOrder && it.sequence < o.sequence }.maxByOrNull { it.sequence }

    /** Why [o] cannot start yet: the operation before it has no (released) output. */
    private fun startBlocker(o: Operation): String? {
        val prev = previous(o) ?: return null
        return when {
            prev.inspectionRequired && prev.acceptedQty.signum() == 0 -> "前道工序「${prev.name}」尚无检验放行数量，暂不能开工"
            !prev.inspectionRequired && prev.goodQty.signum() == 0 -> "前道工序「${prev.name}」尚无合格产出，暂不能开工"
            else -> null
        }
    }

    private fun statusLabel(status: String) = when (status) {
        "assigned" -> "待开工"; "in_progress" -> "进行中"; "paused" -> "已暂停"; "completed" -> "已完工"; else -> status
    }

    /** What the dispatch may still report: its plan, and no more than the operation before it has handed on (released, if inspected). */
    fun maxReportable(d: Dispatch): BigDecimal {
        val left = d.plannedQty - d.processedQty
        val handedOn = previous(d.operation)?.let { prev ->
            (if (prev.inspectionRequired) prev.acceptedQty else prev.goodQty) -
                dispatches.filter { it.operation === d.operation }.sumOf { it.processedQty }
        } ?: left
        return left.min(handedOn).max(BigDecimal.ZERO)
    }

    fun operationStatusLabel(status: String) =
        mapOf("pending" to "待开工", "in_progress" to "进行中", "completed" to "已完成")[status] ?: status

    fun workOrderDto(w: WorkOrder) = WorkOrderSummaryDto(
        w.id, w.docNo, w.status, mapOf("released" to "已下达", "in_progress" to "生产中", "completed" to "已完工")[w.status] ?: w.status,
        w.plannedQty.qty(), w.completedQty.qty(), w.scrapQty.qty(), w.unitName, 0, w.productCode, w.productName,
        "${w.productCode} ${w.productName}", w.drawingNo,
    )

    private fun operationDto(d: Dispatch): OperationSummaryDto {
        val o = d.operation
        val blocker = startBlocker(o)
        val (inspection, inspectionLabel) = when {
            !o.inspectionRequired -> "not_required" to "免检"
            o.awaitingInspectionQty.signum() > 0 -> "pending" to "待检验"
            o.inspectedQty.signum() > 0 -> "completed" to "已检验"
            else -> "waiting" to "待送检"
        }
        return OperationSummaryDto(
            o.id, o.sequence, o.name, "${o.sequence} ${o.name}", o.status, operationStatusLabel(o.status),
            o.plannedQty.qty(), o.goodQty.qty(), o.scrapQty.qty(), o.reworkQty.qty(), o.acceptedQty.qty(), o.inspectedQty.qty(),
            o.inspectionRejectedQty.qty(), o.awaitingInspectionQty.qty(), maxReportable(d).qty(),
            inspectionRequired = o.inspectionRequired, inspectionRequirement = o.inspectionRequirement,
            inspectionStatus = inspection, inspectionStatusLabel = inspectionLabel,
            canStartNow = blocker == null, startBlockerReason = blocker,
        )
    }

    fun exceptionDto(e: ExceptionRecord, user: MobileUserDto?): ProductionExceptionSummaryDto = e.dto.copy(
        canResolve = e.dto.status == "open" && user != null && user.capabilities.canResolveExceptions &&
            user.plants.any { it.id == e.plantId },
    )

    /** [d] as the app reads it, with [user]'s permissions and work log. */
    fun taskDto(d: Dispatch, user: MobileUserDto?): TaskDto {
        val o = d.operation
        val w = o.workOrder
        val mine = user != null && d.isMine(user.id)
        val canExecute = mine && user!!.capabilities.canExecuteTasks
        val working = d.workLogStartedAt != null && mine
        return TaskDto(
            id = d.id, docNo = d.docNo, status = d.status, statusLabel = statusLabel(d.status), isOpen = d.isOpen,
            plannedQty = d.plannedQty.qty(), goodQty = d.goodQty.qty(), scrapQty = d.scrapQty.qty(), reworkQty = d.reworkQty.qty(),
            processedQty = d.processedQty.qty(), remainingDispatchQty = maxReportable(d).qty(),
            plannedStartAt = d.plannedStartAt, plannedEndAt = d.plannedEndAt, startedAt = d.startedAt, completedAt = d.completedAt,
            myWorkLog = if (working) MyWorkLogDto(true, d.workLogId, at(d.workLogStartedAt!!),
                Duration.between(d.workLogStartedAt, now()).toMinutes().toInt(), d.equipment?.id, d.equipment?.displayName)
            else MyWorkLogDto(equipmentId = d.equipment?.id, equipmentName = d.equipment?.displayName),
            workOrder = workOrderDto(w),
            operation = operationDto(d),
            workCenter = o.workCenter, equipment = d.equipment, workTeam = d.team?.dto,
            assignee = d.assigneeId?.let { id -> backend.auth.user(id)?.let { SimplePersonDto(it.id, it.name, it.employeeNo) } },
            permissions = TaskPermissionsDto(
                canStart = canExecute && d.status in setOf("assigned", "paused"),
                canPause = canExecute && d.status == "in_progress",
                canReport = canExecute && d.status == "in_progress",
                canReportException = mine && user!!.capabilities.canReportException && d.isOpen,
            ),
            availableEquipment = d.availableEquipment,
            recentReports = d.reports.asReversed().take(5),
            recentExceptions = exceptions.filter { it.dto.operationDispatchId == d.id }.asReversed().take(5).map { exceptionDto(it, user) },
            sop = o.sop,
        )
    }

    /** The open tasks [user] works on (as assignee or team member), in progress first. */
    fun tasksOf(user: MobileUserDto): List<Dispatch> = dispatches.filter { it.isMine(user.id) }
        .sortedWith(compareBy({ listOf("in_progress", "paused", "assigned", "completed").indexOf(it.status) }, { it.id }))

    private fun myTask(req: Req): Dispatch {
        val id = req.id("dispatch")
        return dispatches.firstOrNull { it.id == id && it.isMine(req.me().id) } ?: throw ApiFail(404, "未找到对应记录或无权访问。")
    }

    private fun requireExecutor(user: MobileUserDto) {
        if (!user.capabilities.canExecuteTasks) throw ApiFail(403, "您没有执行生产任务的权限。")
    }

    private fun canSeeAll(user: MobileUserDto) = user.capabilities.canViewExceptions || user.capabilities.canResolveExceptions

    private fun visibleException(e: ExceptionRecord, user: MobileUserDto) =
        e.dto.reporterId == user.id || (canSeeAll(user) && user.plants.any { it.id == e.plantId })

    private fun openException(d: Dispatch, user: MobileUserDto, type: String?, description: String?): ExceptionRecord {
        val typeOption = options.exceptionTypes.firstOrNull { it.value == type } ?: fieldError("type", "请选择异常类型")
        if (description.isNullOrBlank()) fieldError("description", "请填写异常描述")
        val o = d.operation
        return ExceptionRecord(ProductionExceptionSummaryDto(
            nextId++, docNo("YC"), typeOption.value, typeOption.label, "open", "待处理", description.trim(),
            workOrderId = o.workOrder.id, workOrderNo = o.workOrder.docNo, productionOperationId = o.id, operationName = o.name,
            operationDispatchId = d.id, workCenterName = o.workCenter.displayName, equipmentName = d.equipment?.displayName,
            reporterId = user.id, reporterName = user.name, reportedAt = at(now()),
        ), o.workOrder.plantId).also { exceptions += it }
    }

    private fun parseQty(text: String?, field: String): BigDecimal {
        if (text.isNullOrBlank()) return BigDecimal.ZERO
        val value = text.trim().toBigDecimalOrNull() ?: fieldError(field, "数量格式不正确")
        if (value.signum() < 0) fieldError(field, "数量不能为负数")
        return value
    }

    private fun closeWorkLog(d: Dispatch) {
        d.workLogId = null
        d.workLogStartedAt = null
    }

    // ---- routes ----

    fun register() {
        backend.get("mes/options") { backend.ok(options) }

        backend.get("mes/tasks") { req ->
            val me = req.me()
            val status = req.q("status")
            val q = req.q("q")
            val items = backend.locked {
                tasksOf(me).filter { d -> if (status == null) d.isOpen else d.status == status }
                    .filter { d ->
                        val w = d.operation.workOrder
                        q == null || listOf(d.docNo, w.docNo, w.productCode, w.productName).any { it.contains(q, ignoreCase = true) }
                    }
                    .map { taskDto(it, me) }
            }
            backend.ok(items)
        }

        backend.get("mes/tasks/{dispatch}") { req -> backend.locked { backend.ok(taskDto(myTask(req), req.me())) } }

        backend.post("mes/tasks/{dispatch}/start") { req ->
            val me = req.me()
            val body = req.body<StartTaskRequest>()
            backend.locked {
                val d = myTask(req)
                requireExecutor(me)
                when (d.status) {
                    "in_progress" -> throw ApiFail(409, "任务已在进行中。")
                    "completed" -> throw ApiFail(409, "任务已完工，不能再开工。")
                }
                startBlocker(d.operation)?.let { throw ApiFail(422, it, mapOf("dispatch" to listOf(it))) }
                val chosen = body.equipmentId?.let { id ->
                    d.availableEquipment.firstOrNull { it.id == id } ?: fieldError("equipment_id", "所选设备不在本工序的可用设备中")
                }
                val time = now()
                d.status = "in_progress"
                if (d.startedAt == null) d.startedAt = at(time)
                if (chosen != null) d.equipment = chosen
                d.workLogId = nextId++
                d.workLogStartedAt = time
                d.pauseReason = null
                d.pauseNote = null
                d.operation.status = "in_progress"
                d.operation.workOrder.status = "in_progress"
                backend.ok(StartTaskResultDto(taskDto(d, me)), "已开始作业" + (d.equipment?.let { "（${it.displayName}）" } ?: ""))
            }
        }

        backend.post("mes/tasks/{dispatch}/pause") { req ->
            val me = req.me()
            val body = req.body<PauseTaskRequest>()
            backend.locked {
                val d = myTask(req)
                requireExecutor(me)
                if (d.status != "in_progress") throw ApiFail(409, "只有进行中的任务可以暂停。")
                val reason = options.pauseReasons.firstOrNull { it.value == body.reason } ?: fieldError("reason", "请选择暂停原因")
                val exception = if (body.reportException) {
                    if (!me.capabilities.canReportException) throw ApiFail(403, "您没有上报生产异常的权限。")
                    val slot = body.exceptionIdempotencyKey?.let { "${me.id}|$it" }
                    slot?.let { pauseExceptions[it] }
                        ?: openException(d, me, body.exceptionType, body.exceptionDescription).also { e -> slot?.let { pauseExceptions[it] = e } }
                } else {
                    null
                }
                d.status = "paused"
                d.pauseReason = reason
                d.pauseNote = body.note?.trim()?.ifEmpty { null }
                closeWorkLog(d)
                backend.ok(PauseTaskResultDto(taskDto(d, me), exception?.let { exceptionDto(it, me) }), "已暂停作业（${reason.label}）")
            }
        }

        backend.post("mes/tasks/{dispatch}/reports") { req ->
            val me = req.me()
            val body = req.body<ReportProductionRequest>()
            backend.idempotent(req, "mes.report") {
                val d = myTask(req)
                requireExecutor(me)
                if (d.status != "in_progress") throw ApiFail(409, "任务未在进行中，请先开工再报工。")
                val good = parseQty(body.goodQty, "good_qty")
                val scrap = parseQty(body.scrapQty, "scrap_qty")
                val rework = parseQty(body.reworkQty, "rework_qty")
                val total = good + scrap + rework
                if (total.signum() <= 0) fieldError("good_qty", "请填写本次报工数量")
                if (total > maxReportable(d)) fieldError("good_qty", "本次报工数量超出最多可报数量 ${maxReportable(d).qty()}")
                val defects = body.defects.map { input ->
                    val reason = options.defectReasons.firstOrNull { it.id == input.defectReasonId } ?: fieldError("defects", "不良原因不存在")
                    val q = parseQty(input.quantity, "defects")
                    if (q.signum() <= 0) fieldError("defects", "不良数量必须大于 0")
                    ProductionDefectSummaryDto(reason.id, reason.name, q.qty(), input.remark)
                }
                if (defects.sumOf { BigDecimal(it.quantity) } > scrap + rework) {
                    fieldError("defects", "不良明细数量不能超过报废数与返工数之和")
                }
                val o = d.operation
                d.goodQty += good; d.scrapQty += scrap; d.reworkQty += rework
                o.goodQty += good; o.scrapQty += scrap; o.reworkQty += rework
                if (o.inspectionRequired) o.awaitingInspectionQty += good
                o.workOrder.scrapQty += scrap
                if (operations.none { it.workOrder === o.workOrder && it.sequence > o.sequence }) o.workOrder.completedQty += good
                val time = now()
                val report = ProductionReportSummaryDto(
                    nextId++, docNo("BG"), good.qty(), scrap.qty(), rework.qty(), body.laborMinutes, "posted", "已过账",
                    me.name, at(time), body.remark?.trim()?.ifEmpty { null }, defects,
                )
                d.reports += report
                if (body.completeTask) {
                    d.status = "completed"
                    d.completedAt = at(time)
                    closeWorkLog(d)
                    if (dispatches.filter { it.operation === o }.none { it.isOpen }) o.status = "completed"
                }
                backend.ok(ReportProductionResultDto(false, report, taskDto(d, me)), "报工成功")
            }
        }

        backend.post("mes/tasks/{dispatch}/exceptions") { req ->
            val me = req.me()
            val body = req.body<ReportExceptionRequest>()
            backend.idempotent(req, "mes.exception") {
                val d = myTask(req)
                if (!me.capabilities.canReportException) throw ApiFail(403, "您没有上报生产异常的权限。")
                if (!d.isOpen) throw ApiFail(409, "任务已完工，无法上报异常。")
                val e = openException(d, me, body.type, body.description)
                backend.ok(ReportExceptionResultDto(false, exceptionDto(e, me), taskDto(d, me)), "已上报异常单 ${e.dto.docNo}")
            }
        }

        backend.get("mes/exceptions") { req ->
            val me = req.me()
            val scope = req.q("scope") ?: "open"
            val status = req.q("status")
            val q = req.q("q")
            if (scope != "mine" && !canSeeAll(me)) throw ApiFail(403, "您没有查看班组异常的权限。")
            val items = backend.locked {
                exceptions.filter { visibleException(it, me) }
                    .filter {
                        when (scope) {
                            "open" -> it.dto.status == "open" && me.plants.any { p -> p.id == it.plantId }
                            "mine" -> it.dto.reporterId == me.id
                            "all" -> me.plants.any { p -> p.id == it.plantId }
                            else -> fieldError("scope", "未知的查询范围")
                        }
                    }
                    .filter { status == null || it.dto.status == status }
                    .filter { e -> q == null || listOf(e.dto.docNo, e.dto.description, e.dto.workOrderNo.orEmpty()).any { it.contains(q, true) } }
                    .sortedByDescending { it.dto.reportedAt }
                    .map { exceptionDto(it, me) }
            }
            backend.page(req, items)
        }

        fun findException(req: Req): ExceptionRecord {
            val id = req.id("exception")
            return exceptions.firstOrNull { it.dto.id == id && visibleException(it, req.me()) }
                ?: throw ApiFail(404, "未找到对应记录或无权访问。")
        }

        backend.get("mes/exceptions/{exception}") { req -> backend.locked { backend.ok(exceptionDto(findException(req), req.me())) } }

        backend.post("mes/exceptions/{exception}/resolve") { req ->
            val me = req.me()
            val body = req.body<ResolveExceptionRequest>()
            backend.locked {
                val e = findException(req)
                if (!me.capabilities.canResolveExceptions) throw ApiFail(403, "您没有处理生产异常的权限。")
                if (e.dto.status != "open") throw ApiFail(409, "该异常已处理或已取消。")
                val resolution = body.resolution.trim()
                if (resolution.isEmpty()) fieldError("resolution", "请填写处理结果")
                e.dto = e.dto.copy(status = "resolved", statusLabel = "已处理", resolution = resolution, resolverName = me.name, resolvedAt = at(now()))
                backend.ok(exceptionDto(e, me), "异常 ${e.dto.docNo} 已处理")
            }
        }

        backend.post("mes/exceptions/{exception}/cancel") { req ->
            val me = req.me()
            backend.locked {
                val e = findException(req)
                if (e.dto.reporterId != me.id && !me.capabilities.canResolveExceptions) throw ApiFail(403, "只有上报人或处理人可以取消异常。")
                if (e.dto.status != "open") throw ApiFail(409, "该异常已处理或已取消。")
                e.dto = e.dto.copy(status = "cancelled", statusLabel = "已取消", cancellerName = me.name, cancelledAt = at(now()))
                backend.ok(exceptionDto(e, me), "异常 ${e.dto.docNo} 已取消")
            }
        }

        backend.get("mes/scan") { req ->
            val me = req.me()
            val code = req.q("code") ?: fieldError("code", "请扫描或输入条码")
            backend.ok(backend.locked { scan(code, me) })
        }

        backend.get("scan/resolve") { req ->
            val me = req.me()
            val code = req.q("code") ?: fieldError("code", "请扫描或输入条码")
            val result = backend.locked { scan(code, me) }
            val matches = result.tasks.map {
                ScanMatchDto("dispatch", "派工任务", it.id, it.docNo, "${it.workOrder.docNo} · ${it.operation.displayName}",
                    it.status, it.operation.startBlockerReason, "tasks/${it.id}")
            }
            backend.ok(ScanResolveDataDto(
                when (matches.size) { 0 -> "not_found"; 1 -> "found"; else -> "multiple" },
                result.message.orEmpty(), matches,
            ))
        }
    }

    /** Finds [user]'s tasks by dispatch number, work-order number or product code. */
    private fun scan(code: String, user: MobileUserDto): ScanResultDto {
        val mine = tasksOf(user)
        mine.firstOrNull { it.docNo.equals(code, true) }?.let {
            return ScanResultDto(code, "dispatch", "dispatch", it.docNo, "已找到派工任务 ${it.docNo}", listOf(taskDto(it, user)))
        }
        val byOrder = mine.filter { it.operation.workOrder.docNo.equals(code, true) }
        if (byOrder.isNotEmpty()) {
            return ScanResultDto(code, "work_order", "work_order", byOrder[0].operation.workOrder.docNo,
                "工单下共有 ${byOrder.size} 个您的派工任务", byOrder.map { taskDto(it, user) })
        }
        val byProduct = mine.filter { it.isOpen && it.operation.workOrder.productCode.equals(code, true) }
        if (byProduct.isNotEmpty()) {
            return ScanResultDto(code, "product", "product", byProduct[0].operation.workOrder.productCode,
                "该产品共有 ${byProduct.size} 个进行中的派工任务", byProduct.map { taskDto(it, user) })
        }
        return ScanResultDto(code, "not_found", message = "未找到与 $code 匹配的派工任务")
    }
}

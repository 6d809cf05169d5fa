/*
 * Part of the MES backend stand-in (see MesBackend.kt): business hub, operations hub and the executive briefing.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.EhsIncidentDto
import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.data.model.EquipmentMaintenanceDto
import com.lorvetro.mobile.data.model.ExecutiveBriefingDto
import com.lorvetro.mobile.data.model.ExecutiveCardDto
import com.lorvetro.mobile.data.model.ExecutiveCockpitMetricDto
import com.lorvetro.mobile.data.model.ExecutiveDrillDownItemDto
import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.OfficeVisitorItemDto
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.model.ProjectWbsTaskDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.model.ShiftHandoverDto
import com.lorvetro.mobile.data.model.ShiftHandoverItemDto
import com.lorvetro.mobile.data.model.TaskDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class HubsArea(private val backend: MesBackend) {

    private val zone = ZoneId.of("Asia/Shanghai")
    private fun today(): LocalDate = LocalDate.now(zone)

    // ---- the other areas' live state, read on every request ----
    // Every production dispatch task of [plants], all users.
    private fun liveTasks(plants: Set<Long>): List<TaskDto> =
        backend.production.dispatches.filter { it.operation.workOrder.plantId in plants }.map { backend.production.taskDto(it, null) }
    // Every production exception of [plants], any status.
    private fun liveExceptions(plants: Set<Long>): List<ProductionExceptionSummaryDto> =
        backend.production.exceptions.filter { it.plantId in plants }.map { it.dto }
    // Every inspected operation of [plants] with its quantities.
    private fun liveInspections(plants: Set<Long>): List<OperationInspectionItemDto> = backend.quality.operationInspections()
        .filter { i -> backend.production.operations.firstOrNull { it.id == i.id }?.workOrder?.plantId in plants }

    // ---- finance: expense claims ----

    class Claim(
        val id: Long, val docNo: String, val title: String, val claimDate: String, var status: String,
        val total: String, val offsetAdvance: String, val employeeId: Long, val approverId: Long,
    )

    private val statusLabels = mapOf("submitted" to "待审批", "approved" to "已审批", "paid" to "已付款", "rejected" to "已驳回")

    val claims: MutableList<Claim> = today().let { d ->
        mutableListOf(
            Claim(1, "EXP-${d.ym()}-001", "客户现场安装差旅费", d.minusDays(2).toString(), "submitted", "1280.00", "500.00", 1, 4),
            Claim(2, "EXP-${d.ym()}-002", "质检量具外送校准费", d.minusDays(1).toString(), "submitted", "650.00", "0.00", 2, 4),
            Claim(3, "EXP-${d.ym()}-003", "供应商现场审核差旅", d.minusDays(3).toString(), "submitted", "2360.50", "1000.00", 4, 5),
            Claim(4, "EXP-${d.ym()}-004", "仓库劳保用品采购", d.minusDays(6).toString(), "approved", "420.00", "0.00", 3, 4),
            Claim(5, "EXP-${d.ym()}-005", "安全培训报名费", d.minusDays(12).toString(), "paid", "980.00", "0.00", 4, 5),
        )
    }

    private fun LocalDate.ym() = "%02d%02d".format(year % 100, monthValue)

    private fun Claim.dto(me: MobileUserDto) = ExpenseClaimDto(
        id = id, docNo = docNo, title = title, claimDate = claimDate, status = status, statusLabel = statusLabels.getValue(status),
        totalAmount = total, offsetAdvanceAmount = offsetAdvance,
        netPayableAmount = BigDecimal(total).subtract(BigDecimal(offsetAdvance)).toPlainString(),
        employeeName = backend.auth.user(employeeId)?.name,
        canApprove = status == "submitted" && approverId == me.id,
        canPay = status == "approved" && me.capabilities.canPayExpenses,
    )

    // ---- purchasing and sales ----

    class PurchaseOrder(
        val id: Long, val docNo: String, val supplier: String, val expected: LocalDate,
        val ordered: Int, val received: Int, val awaitingInspection: Int,
    )

    val purchaseOrders: List<PurchaseOrder> = today().let { d ->
        listOf(
            PurchaseOrder(1, "PO-${d.ym()}-011", "宁波精工模具有限公司", d.minusDays(3), 500, 200, 0),
            PurchaseOrder(2, "PO-${d.ym()}-012", "苏州恒达钢材有限公司", d.plusDays(5), 2000, 1200, 300),
            PurchaseOrder(3, "PO-${d.ym()}-013", "无锡华信紧固件厂", d.minusDays(10), 800, 800, 0),
            PurchaseOrder(4, "PO-${d.ym()}-014", "常州远航包装材料", d.plusDays(12), 3000, 0, 0),
        )
    }

    private fun PurchaseOrder.overdue() = received < ordered && expected.isBefore(today())
    private fun PurchaseOrder.dto(): PurchaseOrderSummaryDto {
        val status = when { received >= ordered -> "received" to "已收货"; received > 0 -> "partial" to "部分到货"; else -> "ordered" to "已下单" }
        return PurchaseOrderSummaryDto(
            id = id, docNo = docNo, status = status.first, statusLabel = status.second, supplierName = supplier,
            expectedDate = expected.toString(), isOverdue = overdue(), orderedQty = "$ordered", receivedQty = "$received",
            remainingQty = "${ordered - received}", awaitingInspectionQty = "$awaitingInspection",
        )
    }

    val salesOrders: List<SalesOrderSummaryDto> = today().let { d ->
        listOf(
            SalesOrderSummaryDto(1, "SO-${d.ym()}-021", "delivering", "发货中", "杭州安达汽车部件有限公司", d.plusDays(4).toString(), "1200", "30", 1),
            SalesOrderSummaryDto(2, "SO-${d.ym()}-022", "confirmed", "已确认", "上海联合精密机械有限公司", d.plusDays(15).toString(), "0", "0", 0),
            SalesOrderSummaryDto(3, "SO-${d.ym()}-018", "completed", "已完成", "南京瑞丰电器有限公司", d.minusDays(8).toString(), "600", "0", 0),
        )
    }

    // ---- office collaboration ----

    private val extraStaff = listOf(
        OfficeDirectoryItemDto(101, "E1002", "刘洋", "装配工", "13800000011", "总装车间", "一厂（总装）"),
        OfficeDirectoryItemDto(102, "E6001", "周婷", "采购专员", "13800000012", "采购部", "一厂（总装）"),
        OfficeDirectoryItemDto(103, "E7001", "吴昊", "设备工程师", "13800000013", "设备部", "二厂（机加）"),
    )

    private val positions = mapOf(1L to "操作工", 2L to "质检员", 3L to "仓管员", 4L to "厂长", 5L to "人事专员")

    /** The seeded users, as their colleagues find them, then the staff who do not sign in. */
    fun directory(): List<OfficeDirectoryItemDto> = backend.auth.accounts.map { it.user }.map { u ->
        OfficeDirectoryItemDto(u.id, u.employeeNo.orEmpty(), u.name, positions[u.id], u.phone, u.departmentName, u.plants.firstOrNull()?.name)
    } + extraStaff

    val knowledge: List<OfficeKnowledgeItemDto> = listOf(
        OfficeKnowledgeItemDto(1, "ZD-SC-001", "生产现场 6S 管理规定", "3", "2024-01-01", "各班组每日下班前完成整理、整顿、清扫，班组长按点检表确认并签字。"),
        OfficeKnowledgeItemDto(2, "ZD-ZL-004", "首件检验作业指导书", "2", "2024-03-15", "换型、换料、设备维修后的首件须经质检员确认合格后方可批量生产。"),
        OfficeKnowledgeItemDto(3, "ZD-CW-002", "费用报销管理办法", "5", "2024-05-01", "差旅费报销须在出差结束后十五日内提交，附发票及行程单，借款可冲抵。"),
    )

    val visitors: List<OfficeVisitorItemDto> = listOf(
        OfficeVisitorItemDto(1, "VIS-${today().ym()}-001", "郑凯", "杭州安达汽车部件有限公司", "质量审核", "expected", canCheckIn = true),
        OfficeVisitorItemDto(2, "VIS-${today().ym()}-002", "黄莉", "苏州恒达钢材有限公司", "交期沟通", "checked_in", canCheckOut = true),
    )

    // ---- operations: projects, EHS, energy, equipment ----

    /** WBS tasks with the id of the user who owns each. */
    val projectTasks: List<Pair<Long, ProjectWbsTaskDto>> = today().let { d ->
        listOf(
            4L to ProjectWbsTaskDto(1, "PRJ-2405", "二号线自动化改造", "1.2", "设备安装调试", "in_progress", 60, false, d.plusDays(10).toString()),
            4L to ProjectWbsTaskDto(2, "PRJ-2405", "二号线自动化改造", "1.3", "试产验收", "not_started", 0, true, d.plusDays(25).toString()),
            4L to ProjectWbsTaskDto(3, "PRJ-2402", "MES 扫码报工推广", "2.1", "班组培训", "in_progress", 40, false, d.plusDays(3).toString(), "OT-${d.ym()}-007"),
            5L to ProjectWbsTaskDto(4, "PRJ-2402", "MES 扫码报工推广", "2.2", "制度文件发布", "completed", 100, false, d.minusDays(2).toString()),
        )
    }

    val ehsIncidents: List<EhsIncidentDto> = listOf(
        EhsIncidentDto(1, "EHS-${today().ym()}-003", "near_miss", "minor", "叉车转弯未鸣笛险些碰撞", "investigating"),
        EhsIncidentDto(2, "EHS-${today().ym()}-001", "injury", "moderate", "冲压工位手指轻微划伤", "closed"),
    )

    val energyMeters: List<EnergyMeterDto> = listOf(
        EnergyMeterDto(1, "EM-P1-001", "P1-ELE-01", "一厂总配电房", "电", "kWh", true),
        EnergyMeterDto(2, "WM-P1-002", "P1-WAT-01", "一厂生产用水", "水", "m³", true),
        EnergyMeterDto(3, "GM-P2-001", "P2-GAS-01", "二厂空压站", "压缩空气", "m³", false),
    )

    val maintenanceOrders: List<EquipmentMaintenanceDto> = listOf(
        EquipmentMaintenanceDto(1, "WX-${today().ym()}-015", "CNC-02", "数控车床 2 号", "reported", "主轴异响，加工表面有振纹", canStart = true),
        EquipmentMaintenanceDto(2, "WX-${today().ym()}-012", "PRS-01", "200T 冲床", "repaired", "离合器气压不足已更换密封", canAccept = true),
    )

    // ---- computations over the live state ----

    /** Paused dispatches, operations awaiting inspection and the exceptions still open. */
    fun handover(tasks: List<TaskDto>, inspections: List<OperationInspectionItemDto>, exceptions: List<ProductionExceptionSummaryDto>) =
        ShiftHandoverDto(
            pausedDispatches = tasks.filter { it.status == "paused" }.map {
                ShiftHandoverItemDto(it.id, it.docNo, it.workOrder.docNo, it.operation.displayName, it.workOrder.productDisplayName, it.remark)
            },
            awaitingInspections = inspections.filter { it.awaitingInspectionQty.toBigDecimalOrNull()?.signum() == 1 }.map {
                ShiftHandoverItemDto(it.id, it.workOrder?.docNo.orEmpty(), it.workOrder?.docNo, it.displayName,
                    it.workOrder?.productDisplayName, "待检 ${it.awaitingInspectionQty}")
            },
            openExceptions = exceptions.filter { it.status == "open" }.map {
                ShiftHandoverItemDto(it.id, it.docNo, it.workOrderNo, it.operationName, null, "${it.typeLabel}：${it.description}")
            },
        )

    /** The briefing for [me]: counts from the live state, each card drilling into a registered route. */
    fun briefing(me: MobileUserDto, tasks: List<TaskDto>, inspections: List<OperationInspectionItemDto>, exceptions: List<ProductionExceptionSummaryDto>): ExecutiveBriefingDto {
        val d = today()
        val h = handover(tasks, inspections, exceptions)
        val running = tasks.filter { it.status == "in_progress" }
        val overdue = purchaseOrders.filter { it.overdue() }
        val pending = claims.filter { it.status == "submitted" }
        val finance = me.capabilities.canViewExpenses
        fun status(n: Int, danger: Int) = when { n == 0 -> "ok"; n >= danger -> "danger"; else -> "warning" }
        fun items(list: List<Triple<Long, String, String>>) = list.map { (id, no, sub) -> ExecutiveDrillDownItemDto(id, no, sub) }
        val cards = listOf(
            ExecutiveCardDto("mes.in_progress", "mes", "进行中派工", "${running.size}", "单", "ok", true, "tasks",
                items(running.map { Triple(it.id, it.docNo, "${it.workOrder.productDisplayName} ${it.operation.displayName}") })),
            ExecutiveCardDto("mes.open_exceptions", "mes", "未关闭生产异常", "${h.openExceptions.size}", "条", status(h.openExceptions.size, 3), true,
                "exceptions", items(h.openExceptions.map { Triple(it.id, it.docNo, it.description.orEmpty()) })),
            ExecutiveCardDto("qms.awaiting_inspection", "qms", "待检工序", "${h.awaitingInspections.size}", "道", status(h.awaitingInspections.size, 5), true,
                "process-inspections", items(h.awaitingInspections.map { Triple(it.id, it.docNo, "${it.operationName.orEmpty()} ${it.description.orEmpty()}") })),
            ExecutiveCardDto("scm.overdue_po", "scm", "逾期采购订单", "${overdue.size}", "单", status(overdue.size, 3), true,
                "business-hub", items(overdue.map { Triple(it.id, it.docNo, "${it.supplier} 交期 ${it.expected}") })),
            if (finance) ExecutiveCardDto("fin.pending_expenses", "fin", "待审批报销", "${pending.size}", "单", status(pending.size, 10), true,
                "business-hub", items(pending.map { Triple(it.id, it.docNo, "${it.title} ¥${it.total}") }))
            else ExecutiveCardDto("fin.pending_expenses", "fin", "待审批报销", status = "unauthorized", authorized = false),
        )
        val goodQty = tasks.sumOf { it.goodQty.toBigDecimalOrNull() ?: BigDecimal.ZERO }
        val done = tasks.count { it.status == "completed" }
        val metrics = listOf(
            ExecutiveCockpitMetricDto("mes.good_qty", "mes", "派工累计良品数", "ok", goodQty.stripTrailingZeros().toPlainString(), "Σ 派工良品数", tasks.size),
            ExecutiveCockpitMetricDto("mes.completion_rate", "mes", "派工完工率", "ok",
                if (tasks.isEmpty()) "-" else "${done * 100 / tasks.size}%", "已完工派工 / 全部派工", done),
            if (finance) ExecutiveCockpitMetricDto("fin.pending_amount", "fin", "待审批报销金额", "ok",
                "¥" + pending.sumOf { BigDecimal(it.total) }.toPlainString(), "Σ 待审批报销单总金额", pending.size)
            else ExecutiveCockpitMetricDto("fin.pending_amount", "fin", "待审批报销金额", "unauthorized", formula = "Σ 待审批报销单总金额"),
        )
        return ExecutiveBriefingDto(
            asOf = OffsetDateTime.now(zone).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            fromDate = d.withDayOfMonth(1).toString(), toDate = d.toString(), cards = cards, cockpitMetrics = metrics,
        )
    }

    // ---- routes ----

    private fun Req.need(flag: UserCapabilitiesDto.() -> Boolean): MobileUserDto =
        me().also { if (!it.capabilities.flag()) throw ApiFail(403, "您没有查看该模块的权限。") }

    private fun String.has(q: String?) = q == null || contains(q, ignoreCase = true)

    fun register() {
        backend.get("finance/expenses") { req ->
            val me = req.need { canViewExpenses }
            val list = backend.locked {
                claims.filter { c ->
                    val awaitingMe = c.status == "submitted" && c.approverId == me.id
                    when (req.q("scope") ?: "mine") {
                        "approval" -> awaitingMe
                        "all" -> me.capabilities.canPayExpenses || c.employeeId == me.id || awaitingMe
                        else -> c.employeeId == me.id || awaitingMe
                    }
                }.map { it.dto(me) }
            }
            backend.page(req, list)
        }
        backend.post("finance/expenses/{claim}/approve") { req ->
            val me = req.need { canViewExpenses }
            backend.locked {
                val claim = claims.firstOrNull { it.id == req.id("claim") } ?: throw ApiFail(404, "未找到对应记录或无权访问。")
                if (claim.approverId != me.id) throw ApiFail(403, "您不是该报销单的审批人。")
                if (claim.status != "submitted") throw ApiFail(409, "报销单当前状态为${statusLabels[claim.status]}，不能审批。")
                claim.status = "approved"
                backend.ok(claim.dto(me), "报销单 ${claim.docNo} 已审批通过。")
            }
        }
        backend.get("purchasing/orders") { req ->
            req.need { canViewPurchasing }
            val q = req.q("q")
            val list = purchaseOrders.filter { po ->
                (po.docNo.has(q) || po.supplier.has(q)) && when (req.q("filter") ?: "all") {
                    "overdue" -> po.overdue()
                    "open" -> po.received < po.ordered
                    else -> true
                }
            }
            backend.page(req, list.map { it.dto() })
        }
        backend.get("sales/orders") { req ->
            req.need { canViewSales }
            val q = req.q("q")
            backend.page(req, salesOrders.filter { it.docNo.has(q) || it.customerName.orEmpty().has(q) })
        }
        backend.get("oa/directory") { req ->
            req.need { canViewOfficeCollab }
            val q = req.q("q")
            backend.page(req, directory().filter { e ->
                listOfNotNull(e.name, e.code, e.phone, e.departmentName).any { it.has(q) }
            })
        }
        backend.get("oa/knowledge") { req ->
            req.need { canViewOfficeCollab }
            val q = req.q("q")
            backend.page(req, knowledge.filter { it.docNo.has(q) || it.title.has(q) || it.content.orEmpty().has(q) })
        }
        backend.get("oa/visitors") { req -> req.need { canViewOfficeCollab }; backend.page(req, visitors) }
        backend.get("projects/tasks") { req ->
            val me = req.need { canViewProjects }
            val all = req.q("scope") == "all"
            backend.page(req, projectTasks.filter { all || it.first == me.id }.map { it.second })
        }
        backend.get("ehs/incidents") { req -> req.need { canViewEhs }; backend.page(req, ehsIncidents) }
        backend.get("energy/meters") { req ->
            req.need { canViewEnergy }
            val code = req.q("code")
            backend.page(req, energyMeters.filter { it.serialNumber.has(code) || it.pointCode.orEmpty().has(code) })
        }
        backend.get("equipment/maintenance") { req -> req.need { canViewEquipment }; backend.page(req, maintenanceOrders) }
        backend.get("planning/shift-handover") { req ->
            req.need { canViewPlanning }
            val plants = req.me().plants.map { it.id }.toSet()
            backend.ok(backend.locked { handover(liveTasks(plants), liveInspections(plants), liveExceptions(plants)) })
        }
        backend.get("executive/briefing") { req ->
            val me = req.need { canViewExecutiveBriefing }
            req.q("plant_id")?.let { p -> if (me.plants.none { it.id.toString() == p }) throw ApiFail(403, "您没有查看该工厂简报的权限。") }
            // The asked plant, or else every plant of the user.
            val plants = req.q("plant_id")?.toLongOrNull()?.let { setOf(it) } ?: me.plants.map { it.id }.toSet()
            backend.ok(backend.locked { briefing(me, liveTasks(plants), liveInspections(plants), liveExceptions(plants)) })
        }
    }
}

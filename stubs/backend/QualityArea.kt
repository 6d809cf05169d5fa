/*
 * Part of the MES backend stand-in (see MesBackend.kt): incoming inspections and process (operation) inspections.
 * Process inspections are those of production's operations that require one (backend.production.operations):
 * a report puts its good quantity under inspection there, and a record here releases (accepts) or rejects it.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.IncomingInspectionDto
import com.lorvetro.mobile.data.model.OperationInspectionItemDto
import com.lorvetro.mobile.data.model.RecordIncomingInspectionRequest
import com.lorvetro.mobile.data.model.RecordIncomingInspectionResultDto
import com.lorvetro.mobile.data.model.RecordOperationInspectionRequest
import com.lorvetro.mobile.data.model.RecordOperationInspectionResultDto
import java.math.BigDecimal
import java.time.LocalDate

class QualityArea(private val backend: MesBackend) {

    private val incoming = LinkedHashMap<Long, IncomingInspectionDto>()

    init {
        val day = { n: Long -> LocalDate.now().minusDays(n).toString() }
        fun ins(id: Long, docNo: String, kind: String, kindLabel: String, sourceNo: String, product: String, unit: String,
                received: String, accepted: String = "0", supplier: String? = null, customer: String? = null, daysAgo: Long = 0) {
            val remaining = qty(received) - qty(accepted)
            incoming[id] = IncomingInspectionDto(
                id = id, docNo = docNo, sourceKind = kind, sourceKindLabel = kindLabel, sourceNo = sourceNo,
                goodsReceiptNo = if (kind == "purchase_receipt") sourceNo.replace("PO", "GR") else null,
                supplierName = supplier, customerName = customer, productDisplayName = product, unitName = unit,
                receivedQty = received, acceptedQty = accepted, remainingQty = fmt(remaining), receivedDate = day(daysAgo),
            ).withStatus()
        }
        ins(1, "IQC-2406-0001", "purchase_receipt", "来料检验", "PO-2406-0012", "BLT-M8 六角螺栓 M8×30", "件", "500",
            supplier = "苏州精工五金有限公司")
        ins(2, "IQC-2406-0002", "purchase_receipt", "来料检验", "PO-2406-0015", "SPCC 冷轧钢板 1.2mm", "张", "120", "80",
            supplier = "上海宝联钢材有限公司", daysAgo = 1)
        ins(3, "FQC-2406-0003", "finished_goods", "成品检验", "WO-2406-0101", "KG-200 控制柜总成", "台", "20", daysAgo = 1)
        ins(4, "OQC-2406-0004", "outbound", "出库检验", "SO-2406-0033", "ZD-45 传动轴", "件", "60", customer = "华东电气集团", daysAgo = 2)
        ins(5, "RMA-2406-0005", "customer_return", "退货检验", "RMA-2406-0002", "DG-12 电机端盖", "件", "6", customer = "江苏恒力机电", daysAgo = 2)
        ins(6, "OSP-2406-0006", "outsource", "外协检验", "OS-2406-0008", "ZD-45 传动轴（镀锌）", "件", "80", supplier = "昆山表面处理厂", daysAgo = 3)
        ins(7, "IQC-2406-0007", "purchase_receipt", "来料检验", "PO-2406-0009", "M6 平垫圈", "件", "300", "300",
            supplier = "苏州精工五金有限公司", daysAgo = 5)
    }

    // ---- read members for other areas (home, todos, briefing, production) ----

    /** Incoming inspections not yet completed. */
    fun openIncomingCount(): Int = backend.locked { incoming.values.count { it.status != "completed" } }

    /** Operations with a quantity awaiting process inspection. */
    fun awaitingOperationCount(): Int = operationInspections().count { qty(it.awaitingInspectionQty) > BigDecimal.ZERO }

    /** Every inspected operation's inspection state. */
    fun operationInspections(): List<OperationInspectionItemDto> = backend.locked { inspected().map { item(it) } }

    /** The inspection state of an operation (production shows the same in TaskDto.operation), or null if it needs none. */
    fun operation(operationId: Long): OperationInspectionItemDto? = backend.locked { inspected().firstOrNull { it.id == operationId }?.let { item(it) } }

    /** Quantity of the operation released by inspection (accepted), which may be reported on; "0" if none. */
    fun releasedQty(operationId: Long): String = operation(operationId)?.acceptedQty ?: "0"

    private fun inspected() = backend.production.operations.filter { it.inspectionRequired }

    private fun item(o: ProductionArea.Operation) = OperationInspectionItemDto(
        id = o.id, sequence = o.sequence, operationName = o.name, displayName = "${o.sequence} ${o.name}", status = o.status,
        statusLabel = backend.production.operationStatusLabel(o.status), inspectionRequirement = o.inspectionRequirement,
        plannedQty = fmt(o.plannedQty), goodQty = fmt(o.goodQty), acceptedQty = fmt(o.acceptedQty), inspectedQty = fmt(o.inspectedQty),
        inspectionRejectedQty = fmt(o.inspectionRejectedQty), reworkQty = fmt(o.reworkQty), awaitingInspectionQty = fmt(o.awaitingInspectionQty),
        workOrder = backend.production.workOrderDto(o.workOrder), workCenterName = o.workCenter.displayName,
        defectReasons = backend.production.options.defectReasons,
    ).withAwaiting()

    fun register() {
        backend.get("qms/incoming-inspections") { req ->
            val caps = req.me().capabilities
            if (!caps.canInspectIncoming && !caps.canRecordIncomingInspection) throw ApiFail(403, "您没有执行此操作的权限。")
            val status = req.q("status")
            val kind = req.q("kind")
            val q = req.q("q")
            val list = backend.locked { incoming.values.toList() }.filter {
                (status == null || (if (status == "open") it.status != "completed" else it.status == status)) &&
                    (kind == null || it.sourceKind == kind) &&
                    (q == null || listOfNotNull(it.docNo, it.sourceNo, it.productDisplayName, it.supplierName, it.customerName).any { s -> s.contains(q, true) })
            }.sortedByDescending { it.receivedDate }.map { it.copy(canRecord = it.canRecord && caps.canRecordIncomingInspection) }
            backend.page(req, list)
        }
        backend.post("qms/incoming-inspections/{inspection}/record") { req ->
            if (!req.me().capabilities.canRecordIncomingInspection) throw ApiFail(403, "您没有执行此操作的权限。")
            val id = req.id("inspection")
            backend.idempotent(req, "qms-incoming-record") {
                val ins = incoming[id] ?: throw ApiFail(404, "未找到对应记录或无权访问。")
                val body = req.body<RecordIncomingInspectionRequest>()
                val accepted = parseQty("accepted_qty", body.acceptedQty)
                val rejected = parseQty("rejected_qty", body.rejectedQty)
                if (ins.status == "completed") throw ApiFail(409, "该检验单已完成检验。")
                val remaining = qty(ins.remainingQty)
                val sum = accepted + rejected
                if (sum.signum() == 0) fieldError("accepted_qty", "合格数量与不合格数量不能同时为 0。")
                if (sum > remaining) fieldError("accepted_qty", "检验数量 ${fmt(sum)} 超过待检数量 ${fmt(remaining)}。")
                if (rejected.signum() > 0 && body.rejectReason.isNullOrBlank()) fieldError("reject_reason", "请填写不合格原因。")
                val updated = ins.copy(
                    acceptedQty = fmt(qty(ins.acceptedQty) + accepted), rejectedQty = fmt(qty(ins.rejectedQty) + rejected),
                    remainingQty = fmt(remaining - sum),
                ).withStatus()
                incoming[id] = updated
                val message = if (updated.status == "completed") "检验单 ${ins.docNo} 已完成检验。" else "已记录，待检 ${updated.remainingQty} ${ins.unitName}。"
                backend.ok(RecordIncomingInspectionResultDto(inspection = updated), message)
            }
        }
        backend.get("mes/inspections") { req ->
            requireInspector(req)
            val awaitingOnly = (req.q("scope") ?: "awaiting") == "awaiting"
            val q = req.q("q")
            val list = operationInspections().filter {
                (!awaitingOnly || it.canRecord) &&
                    (q == null || listOfNotNull(it.workOrder?.docNo, it.workOrder?.productDisplayName, it.displayName).any { s -> s.contains(q, true) })
            }
            backend.page(req, list)
        }
        backend.get("mes/inspections/{operation}") { req ->
            requireInspector(req)
            backend.ok(operation(req.id("operation")) ?: throw ApiFail(404, "未找到对应记录或无权访问。"))
        }
        backend.post("mes/inspections/{operation}/record") { req ->
            requireInspector(req)
            val id = req.id("operation")
            backend.idempotent(req, "mes-inspection-record") {
                val op = inspected().firstOrNull { it.id == id } ?: throw ApiFail(404, "未找到对应记录或无权访问。")
                val body = req.body<RecordOperationInspectionRequest>()
                val accepted = parseQty("accepted_qty", body.acceptedQty)
                val rejected = parseQty("rejected_qty", body.rejectedQty)
                val rework = parseQty("rework_qty", body.reworkQty)
                val awaiting = op.awaitingInspectionQty
                val sum = accepted + rejected + rework
                if (sum.signum() == 0) fieldError("accepted_qty", "请至少录入一项检验数量。")
                if (sum > awaiting) fieldError("accepted_qty", "检验数量合计 ${fmt(sum)} 超过待检数量 ${fmt(awaiting)}。")
                op.acceptedQty += accepted
                op.inspectionRejectedQty += rejected
                op.reworkQty += rework
                op.inspectedQty += sum
                op.awaitingInspectionQty = awaiting - sum
                backend.ok(RecordOperationInspectionResultDto(operation = item(op)), "工序检验已提交，放行 ${fmt(accepted)}。")
            }
        }
    }

    private fun requireInspector(req: Req) {
        if (!req.me().capabilities.canInspectOperations) throw ApiFail(403, "您没有执行此操作的权限。")
    }

    private fun IncomingInspectionDto.withStatus(): IncomingInspectionDto {
        val remaining = qty(remainingQty)
        val (status, label) = when {
            remaining.signum() == 0 -> "completed" to "已完成"
            qty(acceptedQty) + qty(rejectedQty) > BigDecimal.ZERO -> "in_progress" to "检验中"
            else -> "pending" to "待检验"
        }
        return copy(status = status, statusLabel = label, canRecord = remaining.signum() > 0)
    }

    private fun OperationInspectionItemDto.withAwaiting() = copy(canRecord = qty(awaitingInspectionQty).signum() > 0)

    private fun qty(text: String): BigDecimal = text.toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun parseQty(field: String, text: String): BigDecimal {
        val value = text.trim().toBigDecimalOrNull() ?: fieldError(field, "请输入有效的数量。")
        if (value.signum() < 0) fieldError(field, "数量不能为负数。")
        return value
    }

    private fun fmt(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()
}

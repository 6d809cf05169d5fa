/*
 * Part of the MES backend stand-in (see MesBackend.kt): receipts, issues, stock counts and lot trace.
 * Posting a document moves the stock of its lots and records a movement on each; a stock count moves
 * draft → counting → submitted → posted, and its approval posts the differences to the lots.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.LotMovementDto
import com.lorvetro.mobile.data.model.LotTraceItemDto
import com.lorvetro.mobile.data.model.LotTraceResponseDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.PostWarehouseDocumentRequest
import com.lorvetro.mobile.data.model.PostWarehouseDocumentResultDto
import com.lorvetro.mobile.data.model.RecordCountedQtyRequest
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.StockCountItemDto
import com.lorvetro.mobile.data.model.StockCountPermissionsDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.model.WarehouseDocumentItemDto
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class WarehouseArea(private val backend: MesBackend) {

    /** A lot in stock: its quantity on hand and the movements that made it. */
    class Lot(val id: Long, val code: String, val product: String, val unit: String, val receivedOn: String, var qty: BigDecimal) {
        val movements = ArrayList<LotMovementDto>()
    }

    private val lots = LinkedHashMap<String, Lot>()
    private val documents = ArrayList<WarehouseDocumentDto>()
    private val counts = ArrayList<StockCountDto>()
    /** Who submitted each count (count id → user id): that user may not also approve it. */
    private val submitters = HashMap<Long, Long>()
    private var nextId = 100L

    private val docStatus = mapOf("pending" to "待过账", "posted" to "已过账")
    private val countStatus = mapOf("draft" to "待盘点", "counting" to "盘点中", "submitted" to "待复核", "posted" to "已过账")

    init {
        seedLot("LT250601-001", "轴承 6205-2RS", "个", "2025-06-01", "500", "RK-250601-003", "PO-250520-008", "原料仓")
        seedLot("LT250602-004", "冷轧钢板 SPCC 1.0mm", "张", "2025-06-02", "200", "RK-250602-001", "PO-250522-011", "原料仓")
        seedLot("LT250605-002", "伺服电机 SM-750", "台", "2025-06-05", "40", "RK-250605-002", "WO-250528-006", "成品仓")
        lots.getValue("LT250601-001").let { it.qty -= BigDecimal(120); move(it, "-120", "生产领料", "原料仓", "LL-250603-002", "WO-250601-004", "2025-06-03") }
        documents += doc("receipt", "RK-250610-001", "采购入库", "原料仓", "PO-250528-017", "供应商分两批到货",
            line("冷轧钢板 SPCC 1.0mm", "张", "300", null), line("轴承 6205-2RS", "个", "1000", "LT250610-007"))
        documents += doc("receipt", "RK-250610-002", "生产完工入库", "成品仓", "WO-250605-003", null,
            line("伺服电机 SM-750", "台", "50", null))
        documents += doc("issue", "LL-250610-001", "生产领料", "原料仓", "WO-250608-011", null,
            line("轴承 6205-2RS", "个", "200", "LT250601-001"), line("冷轧钢板 SPCC 1.0mm", "张", "50", "LT250602-004"))
        documents += doc("issue", "XS-250610-002", "销售发运", "成品仓", "SO-250601-009", "客户自提",
            line("伺服电机 SM-750", "台", "10", "LT250605-002"))
        documents += doc("issue", "LL-250611-003", "生产领料", "原料仓", "WO-250609-002", "待钢板到货后领料",
            line("冷轧钢板 SPCC 1.0mm", "张", "250", "LT250602-004"))
        counts += count("PD-250610-001", "原料仓", "月度循环盘点", "LT250601-001", "LT250602-004")
        counts += count("PD-250608-002", "成品仓", "成品抽盘", "LT250605-002").let { c ->
            c.copy(status = "submitted", statusLabel = countStatus.getValue("submitted"), items = c.items.map { it.copy(countedQty = "38", differenceQty = "-2") })
        }.also { submitters[it.id] = 3 }
    }

    // ---- reads for other areas (home, todos) ----

    /** Receipts and issues still waiting to be posted. */
    val pendingDocuments: List<WarehouseDocumentDto> get() = backend.locked { documents.filter { it.status == "pending" } }

    /** The stock counts as [user] sees them, with the permissions of that user. */
    fun stockCountsFor(user: MobileUserDto): List<StockCountDto> = backend.locked { counts.map { it.forUser(user) } }

    /** The counts on which [user] can act now (start, count, submit or approve). */
    fun countsNeedingAction(user: MobileUserDto): List<StockCountDto> = stockCountsFor(user).filter {
        it.permissions.run { canStart || canCount || canSubmit || canApprove }
    }

    fun register() {
        backend.get("wms/receipts") { req -> backend.ok(listDocuments(req, "receipt")) }
        backend.get("wms/issues") { req -> backend.ok(listDocuments(req, "issue")) }
        backend.post("wms/receipts/{receipt}/post") { req -> post(req, "receipt", req.id("receipt")) }
        backend.post("wms/issues/{issue}/post") { req -> post(req, "issue", req.id("issue")) }

        backend.get("wms/stock-counts") { req ->
            val me = viewer(req)
            val status = req.q("status")
            val q = req.q("q")
            backend.ok(stockCountsFor(me).filter { c ->
                (status == null || c.status == status) &&
                    (q == null || listOfNotNull(c.docNo, c.warehouseName, c.remark).any { it.contains(q, true) })
            })
        }
        backend.get("wms/stock-counts/{count}") { req -> backend.ok(backend.locked { findCount(req.id("count")).forUser(viewer(req)) }) }
        backend.post("wms/stock-counts/{count}/start") { req ->
            countAction(req, "draft", "盘点单当前状态不能开始盘点。") { c ->
                // The book quantities are taken from the lots when counting starts.
                c.copy(status = "counting", items = c.items.map { it.copy(systemQty = fmt(lots[it.lotCode]?.qty ?: BigDecimal.ZERO)) }) to
                    "${c.docNo} 已开始盘点。"
            }
        }
        backend.post("wms/stock-counts/{count}/items/{item}/count") { req ->
            val body = req.body<RecordCountedQtyRequest>()
            val itemId = req.id("item")
            countAction(req, "counting", "盘点单当前状态不能录入实盘数量。") { c ->
                val line = c.items.firstOrNull { it.id == itemId } ?: throw ApiFail(404, "未找到对应记录或无权访问。")
                val counted = body.countedQty?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    it.toBigDecimalOrNull()?.takeIf { q -> q.signum() >= 0 } ?: fieldError("counted_qty", "实盘数量须为不小于 0 的数字。")
                }
                val updated = line.copy(
                    countedQty = counted?.let(::fmt),
                    differenceQty = counted?.let { fmt(it - BigDecimal(line.systemQty)) },
                )
                c.copy(items = c.items.map { if (it.id == itemId) updated else it }) to
                    (if (counted == null) "已清除第 ${line.lineNo} 行实盘数量。" else "第 ${line.lineNo} 行实盘 ${updated.countedQty}，差异 ${updated.differenceQty}。")
            }
        }
        backend.post("wms/stock-counts/{count}/submit") { req ->
            countAction(req, "counting", "盘点单当前状态不能提交复核。") { c ->
                val open = c.items.count { it.countedQty == null }
                if (open > 0) fieldError("items", "还有 $open 行未录入实盘数量。")
                submitters[c.id] = req.me().id
                c.copy(status = "submitted") to "${c.docNo} 已提交复核。"
            }
        }
        backend.post("wms/stock-counts/{count}/approve") { req ->
            countAction(req, "submitted", "盘点单当前状态不能复核过账。") { c ->
                if (submitters[c.id] == req.me().id) throw ApiFail(403, "不能复核自己提交的盘点单，请由其他人复核。")
                for (line in c.items) {
                    val diff = BigDecimal(line.differenceQty ?: "0")
                    val lot = lots[line.lotCode]
                    if (diff.signum() != 0 && lot != null) {
                        lot.qty += diff
                        move(lot, fmt(diff), "盘点调整", c.warehouseName, c.docNo, null, today())
                    }
                }
                c.copy(status = "posted") to "${c.docNo} 已复核过账。"
            }
        }

        backend.get("wms/lots/trace") { req ->
            if (!req.me().capabilities.canTraceLot) throw ApiFail(403, "您没有批次追溯的权限。")
            val code = req.q("code") ?: fieldError("code", "请输入或扫描批次号。")
            val found = backend.locked {
                lots.values.filter { it.code.startsWith(code, ignoreCase = true) }.map { lot ->
                    LotTraceItemDto(lot.id, lot.code, lot.product, lot.unit, lot.receivedOn, lot.movements.toList())
                }
            }
            backend.ok(LotTraceResponseDto(code, found.isNotEmpty(), if (found.isEmpty()) "未找到批次 $code 的库存记录。" else null, found))
        }
    }

    // ---- documents ----

    private fun listDocuments(req: Req, direction: String): List<WarehouseDocumentDto> {
        val me = viewer(req)
        val status = req.q("status")?.takeIf { it != "all" }
        val q = req.q("q")
        return backend.locked {
            documents.filter { d ->
                d.direction == direction && (status == null || d.status == status) && (q == null ||
                    (listOfNotNull(d.docNo, d.sourceNo, d.businessTypeLabel, d.warehouseName) +
                        d.items.flatMap { listOfNotNull(it.productDisplayName, it.lotCode) }).any { it.contains(q, true) })
            }.map { it.forUser(me) }
        }
    }

    private fun post(req: Req, direction: String, id: Long) = backend.locked {
        val me = req.me()
        val body = req.body<PostWarehouseDocumentRequest>()
        val doc = documents.firstOrNull { it.id == id && it.direction == direction } ?: throw ApiFail(404, "未找到对应记录或无权访问。")
        if (!mayPost(me, doc)) throw ApiFail(403, "您没有${if (direction == "issue") "出库" else "入库"}过账的权限。")
        if (doc.status != "pending") throw ApiFail(409, "单据 ${doc.docNo} 已过账，不能重复过账。")
        val date = today()
        val taken = HashSet<String>()
        val lines = doc.items.map { line ->
            val code = body.lotCodes[line.id.toString()]?.trim()?.takeIf { it.isNotEmpty() } ?: line.lotCode
                ?: if (direction == "receipt") newLotCode(date, taken) else fieldError("lot_codes", "第 ${line.lineNo} 行未指定批次。")
            line.copy(lotCode = code.also { taken += it })
        }
        if (direction == "issue") {
            // Every line is checked before any stock moves, so a short line leaves the whole issue pending.
            lines.groupBy { it.lotCode!! }.forEach { (code, group) ->
                val need = group.sumOf { BigDecimal(it.quantity) }
                val have = lots[code]?.qty ?: BigDecimal.ZERO
                if (have < need) fieldError("lot_codes", "批次 $code 库存不足（可用 ${fmt(have)}，需 ${fmt(need)}）。")
            }
        }
        for (line in lines) {
            val qty = BigDecimal(line.quantity).let { if (direction == "issue") it.negate() else it }
            val lot = lots.getOrPut(line.lotCode!!) {
                Lot(nextId++, line.lotCode, line.productDisplayName, line.unitName, date, BigDecimal.ZERO)
            }
            lot.qty += qty
            move(lot, fmt(qty), doc.businessTypeLabel, doc.warehouseName, doc.docNo, doc.sourceNo, date)
        }
        val posted = doc.copy(status = "posted", statusLabel = docStatus.getValue("posted"), postingDate = date, items = lines)
        documents[documents.indexOf(doc)] = posted
        val kind = if (direction == "issue") "出库单" else "入库单"
        backend.ok(PostWarehouseDocumentResultDto(document = posted.forUser(me)), "$kind ${doc.docNo} 已过账。")
    }

    private fun mayPost(me: MobileUserDto, doc: WarehouseDocumentDto) =
        if (doc.direction == "issue") me.capabilities.canPostIssue else me.capabilities.canPostReceipt

    private fun WarehouseDocumentDto.forUser(me: MobileUserDto) = copy(canPost = status == "pending" && mayPost(me, this))

    /** A new lot code of the form LTyyMMdd-nnn, free among the lots and the codes [taken] by this document. */
    private fun newLotCode(date: String, taken: Set<String>): String {
        val prefix = "LT" + LocalDate.parse(date).format(DateTimeFormatter.ofPattern("yyMMdd")) + "-"
        return (1..999).map { prefix + "%03d".format(it) }.first { it !in lots && it !in taken }
    }

    // ---- stock counts ----

    /** Runs one count action under the lock: the user must count stock and the count be in [from]. */
    private fun countAction(req: Req, from: String, wrongStatus: String, change: (StockCountDto) -> Pair<StockCountDto, String>) = backend.locked {
        val me = req.me()
        val c = findCount(req.id("count"))
        if (!me.capabilities.canStockCount) throw ApiFail(403, "您没有盘点作业的权限。")
        if (c.status != from) throw ApiFail(409, wrongStatus)
        val (updated, message) = change(c)
        val stored = updated.copy(statusLabel = countStatus.getValue(updated.status))
        counts[counts.indexOf(c)] = stored
        backend.ok(stored.forUser(me), message)
    }

    private fun findCount(id: Long) = counts.firstOrNull { it.id == id } ?: throw ApiFail(404, "未找到对应记录或无权访问。")

    private fun StockCountDto.forUser(me: MobileUserDto): StockCountDto {
        val may = me.capabilities.canStockCount
        return copy(
            items = if (status == "draft") items.map { it.copy(systemQty = fmt(lots[it.lotCode]?.qty ?: BigDecimal.ZERO)) } else items,
            permissions = StockCountPermissionsDto(
                canStart = may && status == "draft",
                canCount = may && status == "counting",
                canSubmit = may && status == "counting" && items.all { it.countedQty != null },
                canApprove = may && status == "submitted" && submitters[id] != me.id,
            ),
        )
    }

    private fun viewer(req: Req): MobileUserDto = req.me().also {
        if (!it.capabilities.canViewWarehouse) throw ApiFail(403, "您没有查看仓储作业的权限。")
    }

    // ---- seeds and helpers ----

    private fun seedLot(code: String, product: String, unit: String, date: String, qty: String, docNo: String, source: String, warehouse: String) {
        val lot = Lot(nextId++, code, product, unit, date, BigDecimal(qty))
        lots[code] = lot
        move(lot, qty, "采购入库", warehouse, docNo, source, date)
    }

    private fun move(lot: Lot, qty: String, label: String, warehouse: String?, docNo: String, source: String?, date: String) {
        lot.movements += LotMovementDto(nextId++, qty, label, warehouse, docNo, source, date)
    }

    private fun line(product: String, unit: String, qty: String, lot: String?) =
        WarehouseDocumentItemDto(nextId++, 0, product, unit, qty, lot, "合格")

    private fun doc(direction: String, no: String, type: String, warehouse: String, source: String, remark: String?, vararg lines: WarehouseDocumentItemDto) =
        WarehouseDocumentDto(nextId++, direction, no, type, "pending", docStatus.getValue("pending"), warehouse, source, null, remark, false,
            lines.mapIndexed { i, l -> l.copy(lineNo = i + 1) })

    private fun count(no: String, warehouse: String, remark: String, vararg lotCodes: String): StockCountDto {
        val items = lotCodes.mapIndexed { i, code ->
            val lot = lots.getValue(code)
            StockCountItemDto(nextId++, i + 1, lot.product, lot.unit, code, fmt(lot.qty))
        }
        return StockCountDto(nextId++, no, "draft", countStatus.getValue("draft"), warehouse, items.size, remark, items = items)
    }

    private fun today(): String = LocalDate.now().toString()

    private fun fmt(q: BigDecimal): String = if (q.signum() == 0) "0" else q.stripTrailingZeros().toPlainString()
}

/*
 * Part of the MES backend stand-in (see MesBackend.kt): the seeded plants and users, sign-in with a
 * password check, the signed-in profile and sign-out.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.LoginData
import com.lorvetro.mobile.data.model.LoginRequest
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.PlantSummaryDto
import com.lorvetro.mobile.data.model.UserCapabilitiesDto

class AuthArea(private val backend: MesBackend) {

    class Account(val user: MobileUserDto, val password: String)

    val plants = listOf(
        PlantSummaryDto(1, "P1", "一厂（总装）", companyId = 1, companyName = "示例制造有限公司"),
        PlantSummaryDto(2, "P2", "二厂（机加）", companyId = 1, companyName = "示例制造有限公司"),
    )

    private fun account(
        id: Long, name: String, email: String, employeeNo: String, phone: String, department: String,
        plantIds: List<Long>, capabilities: UserCapabilitiesDto,
    ) = Account(
        MobileUserDto(
            id = id, name = name, email = email, employeeNo = employeeNo, phone = phone, tenantId = 1,
            tenantName = "示例制造有限公司", departmentName = department,
            plants = plants.filter { it.id in plantIds }, capabilities = capabilities,
        ),
        password = "mes123",
    )

    /** Seeded users; every password is "mes123". */
    val accounts: List<Account> = listOf(
        // Operator on the shop floor of plant 1.
        account(1, "王强", "operator@example.com", "E1001", "13800000001", "总装车间", listOf(1), UserCapabilitiesDto(
            canExecuteTasks = true, canReportException = true, canViewExceptions = true, canViewApprovals = true,
            canSubmitApprovals = true, canViewAttendance = true, canSelfClock = true, canViewAnnouncements = true,
            canViewOfficeTasks = true, canTraceLot = true,
        )),
        // Quality inspector, both plants.
        account(2, "李敏", "quality@example.com", "E2001", "13800000002", "质量部", listOf(1, 2), UserCapabilitiesDto(
            canViewExceptions = true, canResolveExceptions = true, canInspectOperations = true, canInspectIncoming = true,
            canRecordIncomingInspection = true, canViewApprovals = true, canSubmitApprovals = true, canViewAttendance = true,
            canSelfClock = true, canViewAnnouncements = true, canViewOfficeTasks = true, canTraceLot = true,
        )),
        // Warehouse keeper.
        account(3, "陈刚", "warehouse@example.com", "E3001", "13800000003", "仓储部", listOf(1, 2), UserCapabilitiesDto(
            canViewWarehouse = true, canPostReceipt = true, canPostIssue = true, canStockCount = true, canTraceLot = true,
            canViewApprovals = true, canSubmitApprovals = true, canViewAttendance = true, canSelfClock = true,
            canViewAnnouncements = true, canViewOfficeTasks = true,
        )),
        // Plant manager: decides approvals, sees the hubs and the briefing.
        account(4, "赵磊", "manager@example.com", "E4001", "13800000004", "厂务部", listOf(1, 2), UserCapabilitiesDto(
            canExecuteTasks = true, canViewExceptions = true, canResolveExceptions = true, canViewApprovals = true,
            canSubmitApprovals = true, canDecideApprovals = true, canViewAttendance = true, canSelfClock = true,
            canViewAnnouncements = true, canViewOfficeTasks = true, canViewWarehouse = true, canStockCount = true,
            canTraceLot = true, canViewExpenses = true, canPayExpenses = true, canViewPurchasing = true, canViewSales = true,
            canViewOfficeCollab = true, canViewPlanning = true, canViewProjects = true, canViewEhs = true,
            canViewEnergy = true, canViewEquipment = true, canViewExecutiveBriefing = true,
        )),
        // HR / office staff: decides approvals after the manager.
        account(5, "孙丽", "office@example.com", "E5001", "13800000005", "人事行政部", listOf(1), UserCapabilitiesDto(
            canViewApprovals = true, canSubmitApprovals = true, canDecideApprovals = true, canViewAttendance = true,
            canSelfClock = true, canViewAnnouncements = true, canViewOfficeTasks = true, canViewOfficeCollab = true,
            canViewExpenses = true,
        )),
    )

    fun user(id: Long): MobileUserDto? = accounts.firstOrNull { it.user.id == id }?.user

    fun register() {
        backend.route("POST", "auth/login", auth = false) { req ->
            val body = req.body<LoginRequest>()
            val id = body.identifier.trim()
            val account = accounts.firstOrNull { a ->
                id.isNotEmpty() && (a.user.email.equals(id, true) || a.user.employeeNo == id || a.user.phone == id)
            }
            if (account == null || account.password != body.password) fieldError("identifier", "账号或密码错误")
            backend.ok(LoginData(token = backend.issueToken(account.user.id), user = account.user), "登录成功")
        }
        backend.get("auth/me") { req -> backend.ok(req.me()) }
        backend.post("auth/logout") { req ->
            req.token?.let { backend.revokeToken(it) }
            Reply(200, """{"message":"已退出登录"}""")
        }
    }
}

/*
 * Tests sign-in, the server address setting and the home screen against the stub backend on a
 * phone-sized screen. startApp composes the login screen while the repository has no session and
 * home once it has one, so signing in or out switches screens through the session flow alone. Each
 * of home's navigation callbacks appends a label to opened, which lets tests assert the exact
 * sequence of taps. The helpers type into fields found by label, and wait until home's list can
 * scroll to an entry before tapping it. Home failures are injected by swapping the stub's
 * announcement provider between throwing and returning lists.
 */
package com.lorvetro.mobile.start

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lorvetro.mobile.BuildConfig
import com.lorvetro.mobile.data.model.AnnouncementDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.ApiFail
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.testing.signedOut
import com.lorvetro.mobile.ui.screens.HomeScreen
import com.lorvetro.mobile.ui.screens.LoginScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class LoginHomeTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    /**
     * Labels appended by Home's callbacks, in tap order.
     */
    private val opened = mutableListOf<String>()

    @After fun stop() = backend.close()

    /** Login until a session exists, then home for the session's user, as MesNavApp switches them. */
    private fun startApp(repo: MesRepository = signedOut()) = rule.setContent {
        MesMobileTheme {
            val session by repo.sessionFlow.collectAsState(initial = null)
            // A null session, which is also the initial value before the flow emits, shows login.
            // The login callback is left empty because the session change alone swaps the screens.
            session?.let { Home(repo, it.user) } ?: LoginScreen(repo) {}
        }
    }

    /** Types the server address once the field holds the saved one (the build default here). */
    private fun typeAddress(text: String) {
        // The clearance in type acts on the field only after it shows the stored address.
        rule.awaitText(BuildConfig.DEFAULT_API_BASE_URL)
        type("服务器地址", text)
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).run { performTextClearance(); performTextInput(text) }

    /** Waits until the list can scroll [text] into view (it shows once home has loaded), then clicks it. */
    private fun clickWhenLoaded(text: String) {
        // performScrollToNode throws while no item with the text exists; runCatching turns that
        // into a retry until it succeeds or 10 s pass.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }
        rule.onNodeWithText(text).performClick()
    }

    @Test fun signInAtTypedAddressShowsHomeOfThatUser() {
        startApp()
        typeAddress(backend.baseUrl)
        type("账号", Users.MANAGER)
        type("密码", Users.PASSWORD)
        rule.onNodeWithText("登录").performClick()
        rule.awaitText("赵磊 · 示例制造有限公司")
        clickWhenLoaded("经营简报")
        clickWhenLoaded("审批中心")
        assertEquals(listOf("executive-briefing", "approvals"), opened)
        // The backend's request log shows that home was loaded after the sign-in.
        assertTrue(backend.log.contains("GET /api/v1/mobile/home"))
    }

    @Test fun refusedSignInShowsServerMessageAndStaysOnLogin() {
        startApp()
        typeAddress(backend.baseUrl)
        type("账号", Users.OPERATOR)
        type("密码", "wrong")
        rule.onNodeWithText("登录").performClick()
        rule.awaitText("账号或密码错误")
        rule.onNodeWithText("登录").assertExists()
        // Reads the application container's repository directly; its session stays null after the
        // refusal.
        assertNull(runBlocking { app().container.repository.sessionFlow.first() })
    }

    @Test fun savedAddressIsUsedByTheNextRequestAndDefaultRestores() {
        startApp()
        typeAddress(backend.baseUrl.removePrefix("http://"))
        rule.onNodeWithText("保存").performClick()
        rule.awaitText("已保存服务器地址")
        rule.awaitText(backend.baseUrl) // saved with its scheme
        type("账号", "E1001")
        type("密码", Users.PASSWORD)
        rule.onNodeWithText("登录").performClick()
        rule.awaitText("王强 · 示例制造有限公司")
        // The login went to the saved address, since it reached this backend.
        assertTrue(backend.log.contains("POST /api/v1/mobile/auth/login"))
        // Logging out clears the session, so startApp shows login again, where the restore button
        // lives.
        runBlocking { app().container.repository.logout() }
        rule.awaitText("恢复默认").performClick()
        rule.awaitText("已恢复构建默认地址")
        rule.awaitText(BuildConfig.DEFAULT_API_BASE_URL)
        // The restore also resets the address the network layer uses, not only the field text.
        assertEquals(BuildConfig.DEFAULT_API_BASE_URL, app().container.urlHolder.baseUrl)
    }

    @Test fun homeShowsSectionsByCapabilityRefreshesAndRetries() {
        val repo = signedIn(backend, Users.OPERATOR)
        // Every unread-announcements request now fails with 503 and this message until the
        // provider is replaced.
        backend.home.unreadAnnouncements = { throw ApiFail(503, "公告服务暂不可用") }
        startApp(repo)
        rule.awaitText("公告服务暂不可用")
        // The operator's capabilities leave out the executive briefing section.
        rule.onNodeWithText("经营简报").assertDoesNotExist()
        backend.home.unreadAnnouncements = { emptyList() }
        rule.onNodeWithText("重试").performClick()
        clickWhenLoaded("全部公告")
        rule.awaitNoText("公告服务暂不可用")
        backend.home.unreadAnnouncements = { listOf(AnnouncementDto(7, "十二月安全生产通报", excerpt = "请各车间落实")) }
        // The refresh reloads home and picks up the one announcement the provider now returns.
        rule.onNodeWithContentDescription("刷新").performClick()
        clickWhenLoaded("十二月安全生产通报")
        clickWhenLoaded("扫码报工")
        // Worked sequence: the all-announcements entry, then announcement 7, then scan, each label
        // coming from the Home callbacks.
        assertEquals(listOf("announcements", "announcement 7", "scan"), opened)
        val todos = runBlocking { repo.fetchTodos() } as ApiResult.Success
        assertEquals(listOf("tasks", "attendance", "announcements", "office-tasks"), todos.data.items.map { it.mobileRoute })
    }

    /**
     * Wires every home callback to a distinct label, since tests only look at which labels appear
     * and in what order.
     */
    @Composable private fun Home(repo: MesRepository, user: MobileUserDto) = HomeScreen(
        repository = repo, user = user,
        onOpenScan = { opened += "scan" },
        onOpenTasks = { opened += "tasks" },
        onOpenTaskDetail = { opened += "task $it" },
        onOpenApprovals = { opened += "approvals" },
        onOpenApprovalDetail = { opened += "approval $it" },
        onCreateLeaveApproval = { opened += "leave" },
        onOpenAttendance = { opened += "attendance" },
        onOpenAttendanceDay = { opened += "attendance $it" },
        onOpenAnnouncements = { opened += "announcements" },
        onOpenAnnouncementDetail = { opened += "announcement $it" },
        onOpenOfficeTasks = { opened += "office-tasks" },
        onOpenExceptions = { opened += "exceptions" },
        onOpenPendingDrafts = { opened += "pending-drafts" },
        onOpenProcessInspections = { opened += "process-inspections" },
        onOpenIncomingInspections = { opened += "incoming-inspections" },
        onOpenWarehouse = { opened += "warehouse" },
        onOpenBusinessHub = { opened += "business-hub" },
        onOpenOperationsHub = { opened += "operations-hub" },
        onOpenMessages = { opened += "messages" },
        onOpenExecutiveBriefing = { opened += "executive-briefing" },
        onLogout = { opened += "logout" },
    )
}

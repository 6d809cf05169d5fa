package com.lorvetro.mobile.office

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.AnnouncementDetailScreen
import com.lorvetro.mobile.ui.screens.AnnouncementsScreen
import com.lorvetro.mobile.ui.screens.MessagesScreen
import com.lorvetro.mobile.ui.screens.MineScreen
import com.lorvetro.mobile.ui.screens.TodosScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class InboxScreensTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    private fun button(text: String) = rule.onNode(hasClickAction() and hasText(text, substring = false))
    private fun tab(text: String) = rule.onNode(isSelectable() and hasText(text, substring = false))
    /**
     * Re-read from the backend on each use.
     */
    private val operator get() = backend.auth.user(1)!!

    @Test fun announcementsFilterUnreadAndDetailReadsOrAcknowledges() {
        val repo = signedIn(backend, Users.OPERATOR)
        // A non-null id shows the detail screen, and its back callback clears the id to return to
        // the list.
        var open by mutableStateOf<Long?>(null)
        rule.setContent {
            MesMobileTheme {
                open?.let { AnnouncementDetailScreen(repo, it, onBack = { open = null }) }
                    ?: AnnouncementsScreen(repo, onBack = {}, onOpenDetail = { open = it })
            }
        }
        rule.awaitText("食堂菜单调整说明")
        tab("未读").performClick()
        // The unread filter hides an announcement that starts out read.
        rule.awaitNoText("食堂菜单调整说明")
        // A plain announcement is marked read on opening.
        rule.awaitText("二季度质量月度例会纪要").performClick()
        rule.awaitText("剩余未读 2 条")
        // Clearing the id recomposes the list, which shows every announcement again until the
        // unread tab is picked.
        rule.runOnIdle { open = null }
        rule.awaitText("食堂菜单调整说明")
        tab("未读").performClick()
        rule.awaitNoText("食堂菜单调整说明")
        // The one just read is now absent under the unread filter.
        rule.onAllNodes(hasText("二季度质量月度例会纪要")).assertCountEquals(0)
        // One that asks for acknowledgement stays unread until confirmed.
        rule.awaitText("全员消防演练通知").performClick()
        // This announcement needs the acknowledgement button before it counts as read; afterwards
        // only announcement 1 stays unread.
        rule.awaitText("我已阅读并确认知晓").performClick()
        rule.awaitText("剩余未读 1 条")
        assertEquals(listOf(1L), backend.office.unreadAnnouncements(operator).map { it.id })
    }

    @Test fun messagesOpenOneAndMarkAllRead() {
        val repo = signedIn(backend, Users.OPERATOR)
        var route = ""
        rule.setContent { MesMobileTheme { MessagesScreen(repo, onBack = {}, onOpenRoute = { route = it }) } }
        rule.awaitText("新办公任务：整理总装车间 5S 检查记录").performClick()
        // The route is set after the screen's call returns, so the test polls while letting
        // Compose go idle.
        rule.waitUntil(10_000) { rule.waitForIdle(); route.isNotEmpty() }
        assertEquals("office-tasks/1", route)
        // Opening the message marked it read on the backend, which leaves one unread.
        assertTrue(backend.office.messages.first { it.route == "office-tasks/1" }.readAt != null)
        assertEquals(1, backend.office.unreadMessageCount(operator))
        button("全部已读").performClick()
        rule.awaitText("已全部标记为已读")
        // Once all messages are read, the mark-all button disappears.
        rule.awaitNoText("全部已读", substring = false)
        assertEquals(0, backend.office.unreadMessageCount(operator))
        tab("未读").performClick()
        rule.awaitText("没有未读消息。")
    }

    @Test fun todosOpenTheirRoute() {
        val repo = signedIn(backend, Users.OPERATOR)
        var route = ""
        rule.setContent { MesMobileTheme { TodosScreen(repo, onOpenRoute = { route = it }) } }
        rule.awaitText("未读公告").performClick()
        assertEquals("announcements", route)
    }

    @Test fun mineShowsDraftCountAndLogsOutAfterConfirmation() {
        val repo = signedIn(backend, Users.OPERATOR)
        // Two report drafts, for dispatches 1 and 2, give the count the screen must show.
        runBlocking { (1L..2L).forEach { repo.savePendingReportDraft(PendingReportDraft(it, "key-$it", "5")) } }
        var loggedOut = false
        rule.setContent {
            // The logout callback records the call and clears the session through the repository.
            MesMobileTheme { MineScreen(repo, operator, onOpenRoute = {}, onLogout = { loggedOut = true; runBlocking { repo.logout() } }) }
        }
        rule.awaitText("待提交离线草稿（2 笔）")
        rule.awaitText("退出登录（有 2 笔未提交草稿）").performClick()
        // Cancelling the confirmation leaves the user signed in.
        button("取消").performClick()
        assertFalse(loggedOut)
        rule.awaitText("退出登录（有 2 笔未提交草稿）").performClick()
        // Opened again, the dialog warns about the two drafts before logging out.
        rule.awaitText("当前还有 2 笔未提交的离线草稿")
        button("确认退出").performClick()
        assertTrue(loggedOut)
        // Logout cleared the stored session.
        assertEquals(null, runBlocking { repo.sessionFlow.first() })
    }
}

/*
 * Drives the exceptions screen against a stub backend signed in as the quality user, and checks
 * both the screen text and the backend's stored records. The first test opens an exception and
 * follows its linked task through the onOpenTaskDetail callback. It then closes the exception with
 * a resolution and checks that the open tab empties. The second test holds the open-scope reply
 * until another tab has loaded, and checks that the late reply is dropped.
 */
package com.lorvetro.mobile.production

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.HeldReply
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.releaseAndKeep
import com.lorvetro.mobile.testing.shows
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.ExceptionsScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ExceptionsScreenTest {
    @get:Rule val rule = appComposeRule()
    /**
     * A fresh backend starts for each test, because JUnit builds a new instance per test, and stop
     * closes it afterwards.
     */
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    @Test fun resolvesExceptionAndOpensLinkedTask() {
        val repo = signedIn(backend, Users.QUALITY)
        // The capabilities passed to the screen come from the stub's own account record, found by
        // the same email the repository signed in with.
        val inspector = backend.auth.accounts.first { it.user.email == Users.QUALITY }.user
        var opened: Long? = null
        rule.setContent {
            MesMobileTheme { ExceptionsScreen(repo, inspector.capabilities, onBack = {}, onOpenTaskDetail = { opened = it }) }
        }
        rule.awaitText("YC-20250601-001").performClick()
        rule.awaitText("查看关联派工任务").performClick()
        // The linked task's id reaches the test only through the callback, so opened stays null if
        // the link never fires.
        assertEquals(5002L, opened)

        rule.awaitText("填写处理结果并关闭").performClick()
        rule.onNodeWithText("处理结果（关闭必填）").performTextInput("已更换主轴轴承，试运行正常")
        rule.awaitText("关闭异常").performClick()
        rule.awaitText("异常 YC-20250601-001 已处理")
        // The open tab reloads without it.
        rule.awaitText("暂无生产异常")
        val closed = backend.production.exceptions.first { it.dto.docNo == "YC-20250601-001" }.dto
        // Checked on the backend's record, not the screen: the status, the resolution text typed
        // above and the resolver name of the signed-in user.
        assertEquals(listOf("resolved", "已更换主轴轴承，试运行正常", "李敏"), listOf(closed.status, closed.resolution, closed.resolverName))
    }

    /** The first tab's late reply doesn't put its rows under the tab chosen after it. */
    @Test fun lateReplyOfAnEarlierTabIsDropped() {
        val repo = signedIn(backend, Users.QUALITY)
        val inspector = backend.auth.accounts.first { it.user.email == Users.QUALITY }.user
        // Set up before setContent, so the first open-scope request the screen sends is the one
        // held.
        val open = HeldReply(backend, "scope=open")
        rule.setContent { MesMobileTheme { ExceptionsScreen(repo, inspector.capabilities, onBack = {}, onOpenTaskDetail = {}) } }
        open.awaitArrival(rule)
        rule.awaitText("我上报的").performClick()
        rule.awaitText("暂无生产异常")
        // The held reply is released only after the second tab shows its empty state, and the
        // assertion block is handed to releaseAndKeep along with it.
        rule.releaseAndKeep(open) { assertFalse(rule.shows("YC-20250601-001")) }
    }
}

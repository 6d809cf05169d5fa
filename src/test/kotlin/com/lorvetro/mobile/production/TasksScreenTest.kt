/*
 * Checks the task list screen against the stub backend's seeded dispatches: its status chips, the
 * product search and opening a task through onOpenTaskDetail. The second test holds the
 * in-progress chip's reply until another chip's list has shown. It then releases that reply and
 * checks that the earlier list never replaces the later one.
 */
package com.lorvetro.mobile.production

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.HeldReply
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.releaseAndKeep
import com.lorvetro.mobile.testing.shows
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.TasksScreen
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
class TasksScreenTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    @Test fun listsFiltersSearchesAndOpensTask() {
        val repo = signedIn(backend)
        var opened: Long? = null
        rule.setContent { MesMobileTheme { TasksScreen(repo, onOpenScan = {}, onOpenTaskDetail = { opened = it }) } }
        // Waiting for a known row confirms the first load finished before any chip is tapped.
        rule.awaitText("WO-20250601-002 · 10 粗铣")
        // The paused chip leaves only the paused dispatch of the CNC operation.
        rule.awaitText("已暂停").performClick()
        rule.awaitNoText("WO-20250601-002")
        rule.awaitText("WO-20250601-001 · 20 CNC精加工").performClick()
        // The tapped row reports its dispatch id through the callback.
        assertEquals(5002L, opened)
        // A search by product narrows the whole list to that work order.
        rule.awaitText("全部").performClick()
        rule.awaitText("WO-20250601-002 · 10 粗铣")
        // The search field is the only node with a set-text action; the IME action that follows
        // submits the query, after which only the matching work order remains.
        rule.onNode(hasSetTextAction()).performTextInput("减速器")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.awaitNoText("WO-20250601-001")
        rule.awaitText("WO-20250601-002 · 20 精铣")
    }

    /** An earlier chip's late reply doesn't replace the list of the chip tapped after it. */
    @Test fun lateReplyOfAnEarlierChipIsDropped() {
        val repo = signedIn(backend)
        rule.setContent { MesMobileTheme { TasksScreen(repo, onOpenScan = {}, onOpenTaskDetail = {}) } }
        rule.awaitText("WO-20250601-002 · 10 粗铣")
        // Created before the chip tap, so that request is the one held.
        val working = HeldReply(backend, "status=in_progress")
        rule.awaitText("进行中").performClick()
        working.awaitArrival(rule)
        rule.awaitText("已暂停").performClick()
        // Waits for the paused chip's list to replace the in-progress rows before the held reply
        // is released.
        rule.awaitNoText("我正在作业")
        rule.releaseAndKeep(working) { assertFalse(rule.shows("我正在作业")) }
    }
}

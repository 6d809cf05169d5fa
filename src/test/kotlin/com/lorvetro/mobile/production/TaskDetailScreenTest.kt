/*
 * Exercises the task detail screen for single dispatches of the stub backend: starting on a picked
 * machine, a blocked operation, pausing with an exception, reporting production and reporting an
 * exception. Each test drives the UI and then reads the backend's records directly, through
 * dispatch or the exceptions list. Two tests cover report drafts. One sends while the server
 * address points at a closed port, so the draft is kept, then points back at the backend and
 * retries from the pending drafts screen. The other books a report first and then retries its kept
 * draft under the same key.
 */
package com.lorvetro.mobile.production

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.PendingDraftsScreen
import com.lorvetro.mobile.ui.screens.TaskDetailScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class TaskDetailScreenTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    /**
     * Reads the backend's live dispatch record, so each call sees the state left by the last
     * request.
     */
    private fun dispatch(id: Long) = backend.production.dispatches.first { it.id == id }

    /**
     * Signs in as the default user and renders the detail screen for the given dispatch id,
     * returning the repository for further calls.
     */
    private fun showTask(id: Long): MesRepository = signedIn(backend).also { repo ->
        rule.setContent { MesMobileTheme { TaskDetailScreen(repo, id, onBack = {}) } }
    }

    @Test fun startsOnChosenEquipment() {
        showTask(5003)
        // No equipment chosen yet: start opens the picker first.
        rule.awaitText("开始作业").performClick()
        rule.awaitText("MC-01 立式加工中心").performClick()
        rule.awaitText("开始作业").performClick()
        rule.awaitText("已开始作业（MC-01 立式加工中心 VMC850）")
        rule.awaitText("暂停作业")
        assertEquals("in_progress", dispatch(5003).status)
        // The picked machine's id on the backend, which the screen sent with the start request.
        assertEquals(3L, dispatch(5003).equipment?.id)
    }

    @Test fun blockedOperationShowsReasonAndCannotStart() {
        showTask(5004)
        rule.awaitText("前道工序「粗铣」尚无合格产出")
        // The start button exists but is disabled; hasClickAction narrows the match to the button
        // rather than any other node with that text.
        rule.onNode(hasText("开始作业") and hasClickAction()).assertIsNotEnabled()
    }

    @Test fun pausesWithReasonAndException() {
        showTask(5001)
        rule.awaitText("暂停作业").performClick()
        rule.awaitText("设备故障").performClick()
        // Turning on the single toggleable node makes the pause also raise an exception. That is
        // why a type and a description follow, and why the result message names an exception
        // number.
        rule.onNode(isToggleable()).performClick()
        // substring = false matches only the exact type label, not longer texts that contain it.
        rule.awaitText("质量", substring = false).performClick()
        rule.onNodeWithText("异常描述（必填）").performTextInput("刀具崩刃，已更换")
        rule.awaitText("确认暂停").performClick()
        rule.awaitText("已暂停作业（设备故障），并上报异常单 YC-")
        assertEquals("paused", dispatch(5001).status)
        assertEquals("equipment_failure", dispatch(5001).pauseReason?.value)
        val opened = backend.production.exceptions.last().dto
        assertEquals("quality" to "刀具崩刃，已更换", opened.type to opened.description)
    }

    @Test fun reportKeptWhileOfflineIsSentFromPendingDrafts() {
        val repo = signedIn(backend)
        // Switches which screen is composed, so the same repository moves from the detail screen
        // to the drafts screen without a second setContent.
        val drafts = mutableStateOf(false)
        rule.setContent {
            MesMobileTheme {
                if (drafts.value) PendingDraftsScreen(repo, onBack = {}, onOpenTaskDetail = {})
                else TaskDetailScreen(repo, 5001, onBack = {})
            }
        }
        rule.awaitText("报工", substring = false).performClick()
        rule.onNodeWithText("输入本次合格数量").performTextInput("10")
        rule.onNodeWithText("报废数").performTextInput("1")
        rule.awaitText("+ 添加不良明细").performClick()
        rule.onNodeWithText("数量", substring = false).performTextInput("1")
        // Binds a free port and closes it at once, leaving an address with no listener, so the
        // send fails when it tries to connect.
        val unreachable = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        runBlocking { repo.updateServerBaseUrl(unreachable) }
        rule.awaitText("提交报工").performClick()
        rule.awaitText("已保留请求标识")
        // The failed send leaves exactly one kept draft, with status failed and the single defect
        // line entered above.
        val kept = runBlocking { repo.listPendingReportDrafts() }.single()
        assertEquals("failed" to 1, kept.status to kept.defects.size)

        // Restores the backend's address before the retry; without this, the retry would fail the
        // same way.
        runBlocking { repo.updateServerBaseUrl(backend.baseUrl) }
        drafts.value = true
        rule.awaitText("报工草稿 · PG-20250601-0001")
        rule.awaitText("重试提交").performClick()
        rule.awaitText("报工成功")
        rule.awaitText("没有待补传的草稿")
        // Worked numbers: entering 10 good and 1 scrap brings the totals to 70 and 3, so the
        // dispatch held 60 and 2 before; the values are compared as plain strings.
        assertEquals(listOf("70", "3"), listOf(dispatch(5001).goodQty, dispatch(5001).scrapQty).map { it.toPlainString() })
        assertEquals("尺寸超差", dispatch(5001).reports.last().defects.single().defectReasonName)
    }

    @Test fun retryOfABookedReportIsReplayedNotBookedAgain() {
        val repo = signedIn(backend)
        // The first send reached the server, but its reply was lost: the draft is still kept.
        runBlocking {
            // Books 5 under key-1 directly, then stores a failed draft under the same key, as if
            // the reply to that send had been lost.
            repo.reportProduction(5001, "key-1", ReportProductionRequest("5"))
            repo.savePendingReportDraft(PendingReportDraft(5001, "key-1", "5", status = "failed"))
        }
        rule.setContent { MesMobileTheme { TaskDetailScreen(repo, 5001, onBack = {}) } }
        rule.awaitText("重试提交").performClick()
        rule.awaitText("已确认原报工单 BG-")
        rule.awaitText("（未重复累计）")
        // 60 before plus the single booked 5: the retry reuses key-1, so the backend answers with
        // the first report instead of adding 5 again.
        assertEquals("65", dispatch(5001).goodQty.toPlainString())
        // A confirmed retry removes the kept draft.
        assertTrue(runBlocking { repo.listPendingReportDrafts() }.isEmpty())
    }

    @Test fun reportsException() {
        showTask(5003)
        rule.awaitText("上报生产异常").performClick()
        rule.awaitText("物料", substring = false).performClick()
        rule.onNodeWithText("异常描述（必填）").performTextInput("缺少原材料 A")
        rule.awaitText("提交异常").performClick()
        rule.awaitText("已上报异常单 YC-")
        rule.awaitText("物料 · 待处理：缺少原材料 A")
        val opened = backend.production.exceptions.last().dto
        // The reporter is the signed-in default user, and the exception is tied to the dispatch
        // the screen showed.
        assertEquals(listOf("open", "material", "王强"), listOf(opened.status, opened.type, opened.reporterName))
        assertEquals(5003L, opened.operationDispatchId)
    }
}

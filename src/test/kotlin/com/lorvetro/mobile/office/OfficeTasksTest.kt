/*
 * Tests the office task list and detail screens and the task rules in the repository. Tests act as
 * the manager or the operator through the screens, then check task state in the backend's store
 * through status and its message list. The detail tests follow a task through progress, comments,
 * submission, rejection and acceptance. Calling signedIn again switches whose session an existing
 * repository uses, so one repository can act as assignee and then creator. HeldReply delays the
 * first tab's reply to check that a late answer is ignored.
 */
package com.lorvetro.mobile.office

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.HeldReply
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.releaseAndKeep
import com.lorvetro.mobile.testing.shows
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.OfficeTaskDetailScreen
import com.lorvetro.mobile.ui.screens.OfficeTasksScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // tall, default width: a wider one freezes dialogs with text fields (robolectric#8460)
class OfficeTasksTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    /**
     * Matches a text field by its label text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Waits up to 10 s for a clickable node with exactly this text, since buttons appear only
     * after loading or once a dialog opens, then returns it.
     */
    private fun button(text: String) = (hasClickAction() and hasText(text, substring = false)).let { matcher ->
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(matcher)
    }
    /**
     * Reads the task's status straight from the backend's store.
     */
    private fun status(id: Long) = backend.office.tasks.first { it.id == id }.status

    @Test fun listsTasksByTabAndSearch() {
        val repo = signedIn(backend, Users.MANAGER)
        var opened = 0L
        rule.setContent { MesMobileTheme { OfficeTasksScreen(repo, onBack = {}, onOpenDetail = { opened = it }) } }
        rule.awaitText("OT-2405-009")
        // The default tab lists task 9 but not task 4.
        rule.onAllNodes(hasText("OT-2405-004", substring = true)).assertCountEquals(0)
        rule.awaitText("待我验收").performClick()
        rule.awaitText("OT-2405-004")
        rule.awaitNoText("OT-2405-009")
        rule.awaitText("我发起的").performClick()
        rule.awaitText("OT-2405-001")
        // The search runs within the initiated tab: the keyword hides task 1 and leaves task 7,
        // and clicking task 7 passes its id.
        field("按任务号、标题或来源单号搜索").performTextInput("盘点")
        button("搜索").performClick()
        rule.awaitNoText("OT-2405-001")
        rule.awaitText("OT-2405-007").performClick()
        assertEquals(7L, opened)
    }

    @Test fun assigneeUpdatesCommentsAndSubmitsForAcceptance() {
        val repo = signedIn(backend, Users.OPERATOR)
        rule.setContent { MesMobileTheme { OfficeTaskDetailScreen(repo, taskId = 1, onBack = {}) } }
        rule.awaitText("整理总装车间 5S 检查记录")
        // Sets the progress slider to 50 through its SetProgress semantics action.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        field("进展说明（选填）").performTextInput("已完成一半")
        button("保存进度").performClick()
        // Saving adds a history entry with the percentage and the note.
        rule.awaitText("进度更新为 50%：已完成一半")
        field("输入进展评论...").performTextInput("照片已上传共享盘")
        button("发送").performClick()
        rule.awaitText("评论已发送。")
        rule.awaitText("照片已上传共享盘")
        // Submitting opens a dialog with an optional completion note before it is confirmed.
        button("提交验收").performClick()
        field("完成说明（选填）").performTextInput("请审阅")
        button("确认提交").performClick()
        rule.awaitText("已提交验收。")
        rule.awaitText("提交验收：请审阅")
        // The task now waits in its creator's acceptance tab.
        signedIn(backend, Users.MANAGER)
        val pending = runBlocking { repo.listOfficeTasks(scope = "pending_acceptance") } as ApiResult.Success
        // Task 1 now joins task 4 in the manager's acceptance list.
        assertEquals(listOf("OT-2405-001", "OT-2405-004"), pending.data.map { it.docNo }.sorted())
        // The submission sent user 4 exactly one message routed to task 1.
        assertEquals(1, backend.office.messages.count { it.userId == 4L && it.route == "office-tasks/1" })
    }

    @Test fun creatorRejectsWithReasonThenAccepts() {
        val repo = signedIn(backend, Users.MANAGER)
        rule.setContent { MesMobileTheme { OfficeTaskDetailScreen(repo, taskId = 4, onBack = {}) } }
        rule.awaitText("更新班组安全培训签到表")
        // Rejecting needs a reason, which then shows in the task's history, and the status becomes
        // rejected.
        button("退回整改").performClick()
        field("退回原因（必填）").performTextInput("缺少 3 月 15 日签到")
        button("确认退回").performClick()
        rule.awaitText("退回整改原因：缺少 3 月 15 日签到")
        rule.awaitText("已退回")
        assertEquals("rejected", status(4))
        // The assignee reworks and submits again; the creator refreshes and accepts.
        signedIn(backend, Users.OPERATOR).let { runBlocking { it.submitOfficeTaskAcceptance(4, "已补签") } }
        signedIn(backend, Users.MANAGER)
        rule.onNodeWithContentDescription("刷新").performClick()
        // Acceptance takes a confirmation click and leaves the task completed.
        button("验收通过").performClick()
        button("确认通过").performClick()
        rule.awaitText("已验收通过。")
        rule.awaitText("已完成")
        assertEquals("completed", status(4))
    }

    @Test fun taskActionsRefuseWrongActorsAndStates() = runBlocking {
        val repo = signedIn(backend, Users.OPERATOR)
        // Each refused call must return an error, and code takes out its HTTP status.
        fun code(result: ApiResult<*>) = (result as ApiResult.Error).httpCode
        // The operator cannot accept task 4 (403), has a progress of 150 refused (422) and cannot
        // submit task 5 (409).
        assertEquals(403, code(repo.acceptOfficeTask(4)))
        assertEquals(422, code(repo.updateOfficeTaskProgress(1, 150)))
        assertEquals(409, code(repo.submitOfficeTaskAcceptance(5)))
        signedIn(backend, Users.QUALITY)
        // The quality user gets 404 for task 1.
        assertEquals(404, code(repo.getOfficeTask(1)))
        signedIn(backend, Users.MANAGER)
        // A blank rejection reason is refused with its message, and task 4 still reads
        // pending_acceptance afterwards.
        assertEquals("请填写退回原因", (repo.rejectOfficeTaskAcceptance(4, "  ") as ApiResult.Error).message)
        assertEquals(409, code(repo.acceptOfficeTask(1)))
        assertEquals("pending_acceptance", status(4))
    }

    /** The first tab's late reply doesn't replace the tasks of the tab chosen after it. */
    @Test fun lateReplyOfAnEarlierTabIsDropped() {
        val repo = signedIn(backend, Users.MANAGER)
        // Holds the reply to the assigned-scope request that the first tab sends.
        val assigned = HeldReply(backend, "scope=assigned")
        rule.setContent { MesMobileTheme { OfficeTasksScreen(repo, onBack = {}, onOpenDetail = {}) } }
        // The request must arrive before the switch, so its reply lands after the new tab's.
        assigned.awaitArrival(rule)
        rule.awaitText("待我验收").performClick()
        rule.awaitText("OT-2405-004")
        // Releasing the old reply must not bring task 9 back.
        rule.releaseAndKeep(assigned) { assertFalse(rule.shows("OT-2405-009")) }
    }
}

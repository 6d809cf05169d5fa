/*
 * Robolectric tests of the approvals list and create screens, plus repository-level checks, all
 * against the in-process MesBackend stub. The UI tests sign in a user, set the screen content, and
 * drive it by text. They also hold a backend reply with HeldReply to test an out-of-order answer.
 * The last test calls the repository directly inside runBlocking to check idempotency keys and
 * inbox permissions, then reads the backend's records under backend.locked.
 */
package com.lorvetro.mobile.approvals

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.model.SubmitApprovalRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.HeldReply
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.releaseAndKeep
import com.lorvetro.mobile.testing.shows
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.ApprovalCreateScreen
import com.lorvetro.mobile.ui.screens.ApprovalPrefillArgs
import com.lorvetro.mobile.ui.screens.ApprovalsScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import kotlinx.coroutines.Dispatchers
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ApprovalsScreenTest {
    // Effects on the main thread, as in the app: the rule's default runs them unconfined, so network
    // replies would write state from OkHttp threads and race the Scaffold's slot compositions.
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    /**
     * A new backend per test instance keeps data such as counts and balances the same in every
     * test.
     */
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    @Test fun inboxListsWhatAwaitsTheUserSearchesAndPages() {
        val repo = signedIn(backend, Users.MANAGER)
        // The manager's screen gets the capabilities of user 4, whose inbox holds 25 requests.
        rule.setContent { MesMobileTheme { ApprovalsScreen(repo, backend.auth.user(4)!!.capabilities, {}, {}) } }
        rule.awaitText("待我审批（共 25 条）")
        // The create button shows, as the approval meta enables kinds for the manager's plants.
        rule.onNode(hasText("发起申请"), useUnmergedTree = true).assertExists()
        // The lazy list only composes visible rows, so the load-more button is scrolled into view
        // before it is waited on and clicked. Its label shows 20 of 25 loaded.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多（已显示 20 / 25）"))
        rule.awaitText("加载更多（已显示 20 / 25）").performClick()
        // The oldest request awaiting the manager comes with the second page.
        rule.waitUntil(10_000) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("补卡申请", substring = true)) }.isSuccess
        }
        rule.onNode(hasSetTextAction()).performTextInput("补卡")
        rule.onNode(hasText("搜索")).performClick()
        // The search narrows the same inbox from 25 to the one matching request.
        rule.awaitText("待我审批（共 1 条）")
    }

    /** The inbox's late reply doesn't replace the rows and count of the tab chosen after it. */
    @Test fun lateReplyOfAnEarlierTabIsDropped() {
        val repo = signedIn(backend, Users.MANAGER)
        // The inbox reply is held so that it arrives only after the user has switched to the other
        // tab.
        val inbox = HeldReply(backend, "approvals/inbox")
        rule.setContent { MesMobileTheme { ApprovalsScreen(repo, backend.auth.user(4)!!.capabilities, {}, {}) } }
        inbox.awaitArrival(rule)
        rule.awaitText("我发起的").performClick()
        rule.awaitText("我发起的（共 ")
        // When the held inbox reply is let through, the inbox count of 25 must not appear over the
        // newly chosen tab.
        rule.releaseAndKeep(inbox) { assertFalse(rule.shows("共 25 条")) }
    }

    /** A prefilled plant the user doesn't belong to gives way to the user's own, whose kinds the form offers. */
    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun foreignPrefilledPlantFallsBackToTheUsersPlant() {
        val repo = signedIn(backend, Users.OPERATOR)
        // plantId 2 is a plant the operator does not belong to. The balance line appearing shows
        // that the form switched to the operator's own plant and offers leave there.
        rule.setContent { MesMobileTheme { ApprovalCreateScreen(repo, ApprovalPrefillArgs(plantId = 2, kind = "office.leave"), {}, {}) } }
        rule.awaitText("年假 剩余 32.00h")
    }

    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun createsLeaveRequestThatReachesTheApprover() {
        val repo = signedIn(backend, Users.OPERATOR)
        var created = 0L
        rule.setContent {
            MesMobileTheme { ApprovalCreateScreen(repo, ApprovalPrefillArgs(kind = "office.leave"), {}, { created = it }) }
        }
        rule.awaitText("年假 剩余 32.00h")
        // More hours than the balance holds is refused and nothing is created.
        rule.onNode(hasSetTextAction() and hasText("请假时长")).performTextReplacement("40")
        rule.awaitText("提交申请").performClick()
        rule.awaitText("年假余额不足，剩余 32.00 小时。")
        rule.onNode(hasSetTextAction() and hasText("请假时长")).performTextReplacement("8")
        rule.awaitText("提交申请").performClick()
        // waitForIdle inside the wait lets pending compositions and effects run, and the loop ends
        // once the created callback has delivered a non-zero id.
        rule.waitUntil(10_000) { rule.waitForIdle(); created != 0L }
        backend.locked {
            assertTrue(backend.approvals.submitted(1, "pending").any { it.id == created })
            assertTrue(backend.approvals.inbox(4).any { it.id == created })
            // 32 hours minus the 8 requested leaves 24.00 in the annual balance.
            assertEquals("24.00", backend.approvals.balances(1).first { it.code == "annual" }.remainingHours)
        }
    }

    @Test fun repeatsOfAnIdempotencyKeyChangeNothingAndInboxNeedsDeciders() = runBlocking {
        var repo = signedIn(backend, Users.OPERATOR)
        // The operator has no right to decide approvals, so listing the inbox is refused as
        // forbidden.
        assertTrue((repo.listApprovalInbox() as ApiResult.Error).isForbidden)
        val request = SubmitApprovalRequest(1, "office.overtime", "加班申请：月底结账", workDate = "2030-01-31", overtimeHours = "2")
        val first = repo.submitApproval("key-1", request) as ApiResult.Success
        // Sending the same key and body again succeeds but is marked as a replay instead of
        // creating a second request.
        val again = repo.submitApproval("key-1", request) as ApiResult.Success
        assertTrue(again.data.idempotentReplay)
        repo = signedIn(backend, Users.MANAGER)
        val decide = DecideApprovalRequest("approve", expectedStep = 1, expectedStatus = "pending")
        // Both decisions use the same key, and each must still return success.
        repeat(2) { repo.decideApproval(first.data.approval.id, "key-2", decide) as ApiResult.Success }
        backend.locked {
            // single fails if the repeated submit created a second record. The decision list
            // proves that the repeated approve was recorded once.
            val record = backend.approvals.records.single { it.request.title == request.title }
            assertEquals("approved", record.status)
            assertEquals(listOf("submit", "approve"), record.decisions.map { it.action })
        }
    }
}

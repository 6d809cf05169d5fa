/*
 * Robolectric Compose tests of ApprovalDetailScreen against the in-process MesBackend stub. Each
 * test signs in a user, picks a record from the backend's approvals area under backend.locked, and
 * opens the screen on it. It then clicks through one decision, waits for the screen's feedback
 * text, and checks the record under the lock again. A fresh backend is started for each test
 * instance and closed after it.
 */
package com.lorvetro.mobile.approvals

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.stubs.backend.ApprovalsArea
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.ApprovalDetailScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The opt-in covers the experimental Compose test APIs that this class uses.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ApprovalDetailScreenTest {
    // Effects on the main thread, as in the app (see ApprovalsScreenTest).
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    /**
     * JUnit makes a new instance per test method, so each test gets its own started backend with
     * fresh data.
     */
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    /**
     * The record is picked while holding the backend lock. The screen counts as loaded once its
     * document number appears, and the tests read the returned record again under the lock after
     * acting.
     */
    private fun open(user: String, pick: ApprovalsArea.() -> ApprovalsArea.Record): ApprovalsArea.Record {
        val repo = signedIn(backend, user)
        val record = backend.locked { backend.approvals.pick() }
        rule.setContent { MesMobileTheme { ApprovalDetailScreen(repo, record.id) {} } }
        rule.awaitText(record.docNo)
        return record
    }

    /**
     * Takes the first leave request in the inbox of user 4, the user whose capabilities the
     * manager's screens receive.
     */
    private fun leaveAwaitingManager(area: ApprovalsArea) = area.inbox(4).first { it.request.kind == "office.leave" }

    @Test fun approveMovesToTheNextStep() {
        val record = open(Users.MANAGER) { leaveAwaitingManager(this) }
        // substring is false so only the exact button label matches, not longer texts that contain
        // it.
        rule.awaitText("同意", substring = false).performClick()
        rule.awaitText("已同意，流转至「人事审批」。")
        // Approving the first step moves the record to step 2, matching the banner that names the
        // next step.
        backend.locked { assertEquals(2, record.currentStep) }
    }

    @Test fun rejectNeedsACommentAndEndsTheRequest() {
        val record = open(Users.MANAGER) { leaveAwaitingManager(this) }
        // The first reject click, with no comment, only shows the required-reason message. The
        // second click, after the comment is typed, rejects the request.
        rule.awaitText("驳回", substring = false).performClick()
        rule.awaitText("驳回申请必须填写原因。")
        rule.onNode(hasSetTextAction() and hasText("审批意见")).performTextInput("与盘点冲突")
        rule.awaitText("驳回", substring = false).performClick()
        rule.awaitText("已驳回该申请。")
        backend.locked { assertEquals("rejected", record.status) }
    }

    @Test fun transferHandsTheStepToACandidate() {
        val record = open(Users.MANAGER) { leaveAwaitingManager(this) }
        rule.awaitText("转办", substring = false).performClick()
        // After choosing the candidate and giving the required reason, the step's approvers become
        // exactly user 5.
        rule.awaitText("孙丽", substring = false).performClick()
        rule.onNode(hasSetTextAction() and hasText("转交原因（必填）")).performTextInput("本人出差一周")
        rule.awaitText("确认转交").performClick()
        rule.awaitText("已转交至孙丽。")
        backend.locked { assertEquals(listOf(5L), record.step.approverIds) }
    }

    @Test fun requesterWithdrawsOwnRequest() {
        // The operator opens the last of their own pending submissions, which they are allowed to
        // withdraw.
        val record = open(Users.OPERATOR) { submitted(1, "pending").last() }
        rule.awaitText("撤回", substring = false).performClick()
        rule.awaitText("确认撤回").performClick()
        rule.awaitText("已撤回该申请。")
        backend.locked { assertEquals("withdrawn", record.status) }
    }

    @Test fun staleDecisionShowsTheRefreshedApproval() {
        val record = open(Users.MANAGER) { inbox(4).first { it.request.kind == "office.attendance_correction" } }
        // User 5 approves directly through the backend before the screen's click, so the screen
        // decides against a state that has already changed.
        backend.approvals.decide(backend.auth.user(5)!!, record.id, DecideApprovalRequest("approve"))
        rule.awaitText("同意", substring = false).performClick()
        rule.awaitText("该审批单已被他人处理或已流转，已为您刷新为最新状态。")
        rule.awaitText("流程已结束")
        // Only submit and the backend's own approve are recorded, so the screen's stale click
        // added no decision.
        backend.locked { assertEquals(listOf("submit", "approve"), record.decisions.map { it.action }) }
    }
}

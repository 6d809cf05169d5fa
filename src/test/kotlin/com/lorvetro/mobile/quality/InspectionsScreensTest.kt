/*
 * Covers the two quality inspection screens against the stub backend, signed in as the quality
 * user. Incoming inspections move from the pending list to the completed tab once recorded. For
 * operation inspections, a production report adds to the quantity awaiting inspection, and an
 * idempotent repeat of an API record changes nothing. Submitting a release raises the quantity the
 * next operation may report. A refused record shows the server's field message and leaves both the
 * form and the released quantity as they were.
 */
package com.lorvetro.mobile.quality

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lorvetro.mobile.data.model.RecordOperationInspectionRequest
import com.lorvetro.mobile.data.model.ReportProductionRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.IncomingInspectionsScreen
import com.lorvetro.mobile.ui.screens.OperationInspectionsScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionsScreensTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    @Test fun recordsIncomingInspectionWhichMovesToCompleted() {
        val repo = signedIn(backend, Users.QUALITY)
        rule.setContent { MesMobileTheme { IncomingInspectionsScreen(repo, onBack = {}) } }
        rule.awaitText("IQC-2406-0001 · 来料检验").performClick()
        rule.awaitText("确认提交").performClick()
        // The trailing separator matches only the pending row's title, which disappears once the
        // record is accepted.
        rule.awaitNoText("IQC-2406-0001 · ")
        rule.awaitText("已完成", substring = false).performClick()
        rule.awaitText("IQC-2406-0001 · 来料检验")
        // The stub's count of incoming inspections still open after this one is recorded.
        assertEquals(5, backend.quality.openIncomingCount())
    }

    @Test fun reportedQuantityAwaitsInspectionWhoseReleaseTheNextOperationTakes() {
        // The operator's report on the inspected CNC operation joins the 30 already awaiting inspection.
        val repo = signedIn(backend, Users.OPERATOR)
        // Signed in as the operator to report 10 on dispatch 5001; the same repository then signs
        // in again as the quality user for the rest.
        runBlocking { repo.reportProduction(5001, "report-key", ReportProductionRequest("10")) }
        runBlocking { repo.login(Users.QUALITY, Users.PASSWORD) }
        // A repeat of the idempotency key replays the first answer and changes nothing.
        val request = RecordOperationInspectionRequest(acceptedQty = "4")
        // The first call records 4 accepted on inspection 1002; the second, with the same key,
        // must come back marked as a replay.
        runBlocking { repo.recordOperationInspection(1002, "same-key", request) }
        val replay = runBlocking { repo.recordOperationInspection(1002, "same-key", request) } as ApiResult.Success
        assertTrue(replay.data.idempotentReplay)
        rule.setContent { MesMobileTheme { OperationInspectionsScreen(repo, onBack = {}) } }
        // Worked numbers: 30 awaiting plus the 10 reported makes 40, and the 4 accepted through
        // the API leaves 36.
        rule.awaitText("待检 36")
        rule.awaitText("WO-20250601-001 · 20 CNC精加工").performClick()
        rule.awaitText("提交放行").performClick()
        rule.awaitNoText("WO-20250601-001 · 20 CNC精加工")
        // 50 released before, 4 and 36 now: the next operation (30 去毛刺) may take 90.
        assertEquals("90", backend.quality.releasedQty(1002))
        // The backend's cap for dispatch 5008 follows the released quantity, so both read 90.
        assertEquals(BigDecimal(90), backend.production.maxReportable(backend.production.dispatches.first { it.id == 5008L }))
    }

    @Test fun refusedRecordShowsFieldErrorAndKeepsTheForm() {
        val repo = signedIn(backend, Users.QUALITY)
        rule.setContent { MesMobileTheme { OperationInspectionsScreen(repo, onBack = {}) } }
        rule.awaitText("WO-20250601-001 · 20 CNC精加工").performClick()
        // The accepted-quantity field is found by its label together with a set-text action, and
        // its prefilled value is replaced.
        rule.onNode(hasText("合格放行数") and hasSetTextAction()).performTextReplacement("99")
        rule.awaitText("提交放行").performClick()
        rule.awaitText("检验数量合计 99 超过待检数量 30。")
        rule.awaitText("提交放行").assertIsDisplayed()
        // The released quantity stays at the seeded 50, since the refused record changes nothing
        // on the backend.
        assertEquals("50", backend.quality.releasedQty(1002))
    }
}

/*
 * Compose tests that render WarehouseScreen alone, in the app theme, against a backend started for
 * each test. open signs in through the app's own repository and passes a tab index to the screen:
 * 0 for receipts and issues, 2 for stock counts and 3 for lot tracing. Each test acts through the
 * screen and then checks the result in two ways: directly in the backend's warehouse state, or by
 * reading lot movements back through the repository. Because the screen and the helpers share one
 * repository, signing in again switches the user the screen acts as.
 */
package com.lorvetro.mobile.warehouse

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.WarehouseScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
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
@Config(qualifiers = "w411dp-h1600dp")
class WarehouseScreenTest {
    /**
     * The screen loads its data in effects, so those effects must resume on the main thread for
     * the awaits below to see the results.
     */
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    /**
     * Returns the same repository the screen uses, so a test can make direct calls as that user.
     */
    private fun open(mode: Int, user: String = Users.WAREHOUSE): MesRepository = signedIn(backend, user).also { repo ->
        rule.setContent { MesMobileTheme { WarehouseScreen(repo, mode) {} } }
    }

    /** The movements of [code] as "type quantity document" lines, read through the app's repository. */
    private fun movements(repo: MesRepository, code: String): List<String> = runBlocking {
        (repo.traceLot(code) as ApiResult.Success).data.lots.single().movements.map { "${it.movementTypeLabel} ${it.quantity} ${it.documentNo}" }
    }

    @Test fun postsReceipt() {
        open(0)
        rule.awaitText("RK-250610-001")
        rule.onAllNodesWithText("入库过账")[0].performClick()
        rule.awaitText("入库单 RK-250610-001 已过账。")
        // The wait ends once exactly one post button remains, meaning the posted document has left
        // the reloaded list.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("入库过账").fetchSemanticsNodes().size == 1 }
        // Checks the backend itself, not just the banner.
        assertTrue(backend.warehouse.pendingDocuments.none { it.docNo == "RK-250610-001" })
    }

    @Test fun postsIssueAndRefusesShortStock() {
        val repo = open(0)
        // The id is taken before posting, so the same document can be posted a second time at the
        // end of the test.
        val posted = backend.warehouse.pendingDocuments.first { it.docNo == "LL-250610-001" }.id
        // An exact match is used so that other text containing these characters does not match.
        rule.awaitText("待出库", substring = false).performClick()
        rule.awaitText("LL-250610-001")
        rule.onAllNodesWithText("出库过账")[0].performClick()
        rule.awaitText("出库单 LL-250610-001 已过账。")
        // The last movement of the lot is the issue, with a negative quantity of 200 taken out.
        assertEquals("生产领料 -200 LL-250610-001", movements(repo, "LT250601-001").last())
        // LL-250611-003 asks 250 sheets of a lot that now holds 150: nothing moves, the issue stays pending.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("出库过账").fetchSemanticsNodes().size == 2 }
        // Once the first issue has left the list, index 1 is the second remaining issue button.
        rule.onAllNodesWithText("出库过账")[1].performClick()
        rule.awaitText("批次 LT250602-004 库存不足（可用 150，需 250）。")
        // The refused issue is still pending on the backend.
        assertTrue(backend.warehouse.pendingDocuments.any { it.docNo == "LL-250611-003" })
        // Posting the already posted issue again through the repository is refused with HTTP 409.
        assertEquals(409, (runBlocking { repo.postWarehouseIssue(posted) } as ApiResult.Error).httpCode)
    }

    @Test fun countsStartRecordSubmitAndApproveByAnother() {
        open(2)
        rule.awaitText("PD-250610-001")
        rule.onAllNodesWithText("开始盘点")[0].performClick()
        rule.awaitText("PD-250610-001 已开始盘点。")
        rule.awaitText("盘点中")
        // The nodes are fetched again on each use because the fields can be rebuilt after each
        // save.
        val fields = { rule.onAllNodes(hasSetTextAction()) }
        fields()[0].performTextReplacement("-1")
        rule.onAllNodesWithText("保存")[0].performClick()
        // The negative count is refused with this message, and the test then re-enters a valid
        // count in the same field.
        rule.awaitText("实盘数量须为不小于 0 的数字。")
        fields()[0].performTextReplacement("378")
        rule.onAllNodesWithText("保存")[0].performClick()
        // A count of 378 with a difference of -2 means the line's book quantity is 380 (378 − 380
        // = −2).
        rule.awaitText("第 1 行实盘 378，差异 -2。")
        fields()[1].performTextReplacement("200")
        // The second line is saved with its own save button; no message is awaited for it.
        rule.onAllNodesWithText("保存")[1].performClick()
        rule.awaitText("提交复核").performClick()
        rule.awaitText("PD-250610-001 已提交复核。")
        // The submitter may not review the count: no review button for either of their counts.
        assertEquals(0, rule.onAllNodesWithText("复核过账").fetchSemanticsNodes().size)

        // This signs the shared repository in as the manager, so the screen acts as the manager
        // after the refresh.
        val manager = signedIn(backend, Users.MANAGER)
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.awaitText("复核过账")
        rule.onAllNodesWithText("复核过账")[0].performClick()
        rule.awaitText("PD-250610-001 已复核过账。")
        rule.awaitText("已过账")
        assertEquals("盘点调整 -2 PD-250610-001", movements(manager, "LT250601-001").last())
    }

    @Test fun tracesLotMovedByPostedReceipt() {
        val repo = open(3)
        // The receipt is posted through the repository before tracing, so the lot has a movement
        // to show.
        runBlocking { repo.postWarehouseReceipt(backend.warehouse.pendingDocuments.first { it.docNo == "RK-250610-001" }.id) }
        // onNode requires this tab to have exactly one text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("LT250610-007")
        rule.awaitText("追溯", substring = false).performClick()
        rule.awaitText("批次 LT250610-007 · 轴承 6205-2RS")
        // The receipt moved 1000 units into the lot.
        rule.awaitText("采购入库 1000 个")
        rule.awaitText("单据：RK-250610-001 · 来源 PO-250528-017")
    }

    @Test fun unknownLotShowsBackendMessage() {
        open(3)
        rule.onNode(hasSetTextAction()).performTextReplacement("LT999999")
        rule.awaitText("追溯", substring = false).performClick()
        // The text of this message comes from the backend's answer for a lot it does not know.
        rule.awaitText("未找到批次 LT999999 的库存记录。")
    }
}

/*
 * Tests the business hub, operations hub and executive briefing screens signed in as the manager,
 * plus the expense-claim rules through the repository. Screens receive user 4's capabilities.
 * Tests read the backend's hub data both to choose the text to wait for and to check state after a
 * click. HeldReply holds one request's reply so that a tab switch can be tested against a late
 * answer.
 */
package com.lorvetro.mobile.hubs

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
import com.lorvetro.mobile.ui.screens.BusinessHubScreen
import com.lorvetro.mobile.ui.screens.ExecutiveBriefingScreen
import com.lorvetro.mobile.ui.screens.OperationsHubScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubsScreensTest {
    @get:Rule val rule = appComposeRule()
    private val backend = MesBackend().start()
    /**
     * User 4's capabilities are handed to each hub screen.
     */
    private val manager = backend.auth.user(4)!!

    @After fun stop() = backend.close()

    /** Job 30: each business-hub tab lists its records; approving a claim takes it off the awaiting list. */
    @Test fun businessHubListsTabsAndApprovesClaim() {
        val repo = signedIn(backend, Users.MANAGER)
        rule.setContent { MesMobileTheme { BusinessHubScreen(repo, manager.capabilities, onBack = {}) } }
        val claim = backend.hubs.claims[0]
        rule.awaitText(claim.docNo)
        // Clicks the first approve button, which the test expects to belong to claims[0].
        rule.onAllNodesWithText("审批通过")[0].performClick()
        rule.awaitText("${claim.docNo} 已审批通过")
        // The approved claim drops off the awaiting list, and the backend's own claim object
        // records the new status.
        rule.awaitNoText(claim.title)
        assertEquals("approved", claim.status)
        // Each tab label maps to a record expected in its list once that tab is selected.
        mapOf("采购" to backend.hubs.purchaseOrders[0].docNo, "销售" to backend.hubs.salesOrders[0].docNo,
            "通讯录" to "王强（E1001）", "制度" to "首件检验作业指导书").forEach { (tab, record) ->
            rule.onNodeWithText(tab).performClick()
            rule.awaitText(record)
        }
    }

    /** "mine" adds the claims awaiting me; approve answers 403 to anyone but the approver, 409 once decided. */
    @Test fun expenseRulesAndPermissions() = runBlocking {
        val office = signedIn(backend, Users.OFFICE)
        // The office user sees only claim 3 among the claims it may list.
        assertEquals(listOf(3L), (office.listExpenseClaims() as ApiResult.Success).data.map { it.id })
        val denied = office.approveExpenseClaim(1) as ApiResult.Error
        // Approving claim 1 is forbidden for this user. Claim 3 is approved once, and a second
        // approval conflicts.
        assertTrue(denied.isForbidden)
        assertTrue((office.approveExpenseClaim(3) as ApiResult.Success).data.status == "approved")
        assertTrue((office.approveExpenseClaim(3) as ApiResult.Error).isConflict)
        val operator = signedIn(backend, Users.OPERATOR)
        // The operator may not list claims at all.
        assertTrue((operator.listExpenseClaims() as ApiResult.Error).isForbidden)
    }

    /** Job 31: each operations-hub tab lists its records. */
    @Test fun operationsHubListsEveryTab() {
        val repo = signedIn(backend, Users.MANAGER)
        rule.setContent { MesMobileTheme { OperationsHubScreen(repo, manager.capabilities, onBack = {}) } }
        rule.awaitText("停工派工")
        mapOf("项目" to "设备安装调试", "安全" to "叉车转弯未鸣笛", "能源" to "EM-P1-001", "设备" to "数控车床 2 号").forEach { (tab, record) ->
            rule.onNodeWithText(tab).performClick()
            rule.awaitText(record)
        }
        // Returning to the project tab shows this user's tasks but not another user's.
        rule.onNodeWithText("项目").performClick()
        rule.awaitText("班组培训")
        rule.awaitNoText("制度文件发布") // another user's WBS task
    }

    /** An earlier tab's late reply doesn't end the loading of the tab chosen after it. */
    @Test fun operationsHubKeepsLoadingTheNewTabPastAnEarlierReply() {
        val repo = signedIn(backend, Users.MANAGER)
        // Holds the replies to the first tab's request and to the project tab's request until each
        // is released.
        val handover = HeldReply(backend, "planning/shift-handover")
        val projects = HeldReply(backend, "projects/tasks")
        rule.setContent { MesMobileTheme { OperationsHubScreen(repo, manager.capabilities, onBack = {}) } }
        // The first tab's request must reach the backend before the tab switch, so its reply
        // really arrives late.
        handover.awaitArrival(rule)
        rule.onNodeWithText("项目").performClick()
        projects.awaitArrival(rule)
        // After the earlier reply is let through, the loading text must still show for the project
        // tab.
        rule.releaseAndKeep(handover) { assertTrue(rule.shows("正在加载现场数据...")) }
        projects.release()
        rule.awaitText("设备安装调试")
    }

    /** Job 11: the briefing's counts follow the backend's state, and a card opens its route. */
    @Test fun briefingCountsFollowStateAndCardOpensRoute() {
        val repo = signedIn(backend, Users.MANAGER)
        var opened: String? = null
        rule.setContent { MesMobileTheme { ExecutiveBriefingScreen(repo, onBack = {}, onOpenRoute = { opened = it }) } }
        rule.awaitText("进行中派工")
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("待审批报销金额"))
        // Three claims awaiting approval total ¥4290.50. Approving claim 1 and refreshing drops
        // the total to ¥3010.50, so claim 1 accounts for ¥1280.00.
        rule.awaitText("¥4290.50") // three claims awaiting approval
        // The claim is approved through the repository directly, so the screen only sees it after
        // the refresh button reloads.
        runBlocking { repo.approveExpenseClaim(1) }
        rule.onNodeWithContentDescription("刷新").performClick()
        list.performScrollToNode(hasText("待审批报销金额"))
        rule.awaitText("¥3010.50")
        list.performScrollToNode(hasText("逾期采购订单"))
        // The overdue purchase order card opens the business-hub route.
        rule.onNodeWithText("逾期采购订单").performClick()
        assertEquals("business-hub", opened)
    }
}

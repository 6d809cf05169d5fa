package com.lorvetro.mobile.quality

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lorvetro.mobile.data.model.RecordOperationInspectionRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.IncomingInspectionsScreen
import com.lorvetro.mobile.ui.screens.OperationInspectionsScreen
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
class InspectionsScreensTest {
    @get:Rule val rule = createComposeRule()
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    @Test fun recordsIncomingInspectionWhichMovesToCompleted() {
        val repo = signedIn(backend, Users.QUALITY)
        rule.setContent { MesMobileTheme { IncomingInspectionsScreen(repo, onBack = {}) } }
        rule.awaitText("IQC-2406-0001 · 来料检验").performClick()
        rule.awaitText("确认提交").performClick()
        rule.awaitNoText("IQC-2406-0001 · ")
        rule.awaitText("已完成", substring = false).performClick()
        rule.awaitText("IQC-2406-0001 · 来料检验")
        assertEquals(5, backend.quality.openIncomingCount())
    }

    @Test fun recordsProcessInspectionWhichReleasesTheOperation() {
        val repo = signedIn(backend, Users.QUALITY)
        rule.setContent { MesMobileTheme { OperationInspectionsScreen(repo, onBack = {}) } }
        rule.awaitText("WO-2406-0101 · 20 钣金折弯").performClick()
        rule.awaitText("提交放行").performClick()
        rule.awaitNoText("WO-2406-0101 · 20 钣金折弯")
        assertEquals("30", backend.quality.releasedQty(3101))
        // A repeat of the idempotency key replays the first answer and changes nothing.
        val request = RecordOperationInspectionRequest(acceptedQty = "4")
        runBlocking { repo.recordOperationInspection(3103, "same-key", request) }
        val replay = runBlocking { repo.recordOperationInspection(3103, "same-key", request) } as ApiResult.Success
        assertTrue(replay.data.idempotentReplay)
        assertEquals("4", backend.quality.releasedQty(3103))
    }

    @Test fun refusedRecordShowsFieldErrorAndKeepsTheForm() {
        val repo = signedIn(backend, Users.QUALITY)
        rule.setContent { MesMobileTheme { OperationInspectionsScreen(repo, onBack = {}) } }
        rule.awaitText("WO-2406-0102 · 30 精车外圆").performClick()
        rule.onNode(hasText("合格放行数") and hasSetTextAction()).performTextReplacement("99")
        rule.awaitText("提交放行").performClick()
        rule.awaitText("检验数量合计 99 超过待检数量 24。")
        rule.awaitText("提交放行").assertIsDisplayed()
        assertEquals("36", backend.quality.releasedQty(3102))
    }
}

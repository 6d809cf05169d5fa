package com.lorvetro.mobile.scan

import android.Manifest
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.stubs.camera.ScanCamera
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.ScanScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @get:Rule val rule = createComposeRule()
    private val backend = MesBackend().start()

    @After fun stop() = backend.close()

    @Test fun aScannedWorkOrderListsItsTaskAndOpensIt_anUnknownCodeShowsTheMessage() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        val repo = signedIn(backend, Users.OPERATOR)
        val opened = mutableListOf<Long>()
        rule.setContent { MesMobileTheme { ScanScreen(repo, onBack = {}, onOpenTaskDetail = { opened += it }) } }
        rule.waitUntil(30_000) { ScanCamera.bound.isNotEmpty() }

        ScanCamera.show("WO-20250602-003")
        rule.awaitText("工单下共有")
        val task = backend.production.dispatches.first { it.operation.workOrder.docNo == "WO-20250602-003" && it.isMine(1) }
        rule.awaitText(task.docNo).performScrollTo().performClick()
        assertEquals(listOf(task.id), opened)

        Thread.sleep(1300) // the analyzer ignores a second read within 1.2 s
        ScanCamera.show("XYZ-404")
        rule.awaitText("未找到与 XYZ-404 匹配的派工任务")
    }
}

/*
 * Launches the whole app through its launch intent, signed in as the operator with camera
 * permission granted, and drives the scan tab end to end. Codes are pushed through the camera stub
 * once it has bound. An unknown code shows a not-found message. A work order code lists that
 * order's tasks, and tapping the operator's own task opens the detail screen.
 */
package com.lorvetro.mobile.scan

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.stubs.camera.ScanCamera
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class ScanScreenTest {
    /**
     * An empty rule, because the activity is started by ActivityScenario rather than by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = MesBackend().start()

    @After fun stop() = backend.close()

    @Test fun fromTheScanTab_anUnknownCodeShowsTheMessage_aWorkOrderOpensItsTask() {
        // Granted up front through Robolectric's shadow, so the scan tab can bind the camera.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        signedIn(backend, Users.OPERATOR)
        // Cleared so the wait below only sees a binding made by this launch.
        ScanCamera.bound.clear()
        ActivityScenario.launch<Activity>(app().packageManager.getLaunchIntentForPackage(app().packageName)!!).use {
            rule.awaitText("王强")
            // More than one clickable node can carry this text; the first one is tapped.
            rule.onAllNodes(hasText("扫码") and hasClickAction())[0].performClick()
            // Binding can take a while, so the wait runs for up to 30 s, idling the UI on each
            // round.
            rule.waitUntil(30_000) { rule.waitForIdle(); ScanCamera.bound.isNotEmpty() }

            ScanCamera.show("XYZ-404")
            rule.awaitText("未找到与 XYZ-404 匹配的派工任务")

            Thread.sleep(1300) // the analyzer ignores a second read within 1.2 s
            ScanCamera.show("WO-20250602-003")
            rule.awaitText("工单下共有")
            // Picks the dispatch of that work order for which isMine(1) holds, so the expected
            // name and number come from the backend.
            val task = backend.production.dispatches.first { it.operation.workOrder.docNo == "WO-20250602-003" && it.isMine(1) }
            // The list can extend past the 900dp screen, so the row is scrolled into view before
            // the tap.
            rule.awaitText(task.operation.name).performScrollTo().performClick()
            rule.awaitText("任务详情")
            rule.awaitText(task.docNo)
        }
    }
}

/*
 * The start command's launcher, standing in for the device that would host the app:
 *   mvn -o -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the MES backend replacement on 127.0.0.1 (-Dbackend.port, default a free port), then
 * launches the app under Robolectric as Android's launcher does (MesMobileApp, then the manifest's
 * launcher activity), waits until the start is done, saves a PNG of the first screen under
 * target/screenshots and prints where it is and the address to type into the login screen.
 * With -Dsignin=<seeded user> -Dpassword=<password> it types, as a user would, that address and
 * those credentials into the login screen, taps 登录 and saves a second PNG.
 * Its name does not end in Test, so the test suite leaves it out.
 */
package com.lorvetro.mobile.stubs.launcher

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorvetro.mobile.stubs.backend.MesBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        MesBackend(System.getProperty("backend.port", "0").toInt()).start().use { backend ->
            val app = ApplicationProvider.getApplicationContext<Application>()
            val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                rule.waitUntil(20_000) { rule.onAllNodes(hasText("正在初始化...")).fetchSemanticsNodes().isEmpty() }
                save(scenario, "first-screen.png")
                println("MES backend replacement: ${backend.baseUrl} (type it into the login screen's 服务器地址)")
                val user = System.getProperty("signin") ?: return
                type("服务器地址", backend.baseUrl)
                type("账号", user)
                type("密码", System.getProperty("password").orEmpty())
                rule.onNodeWithText("登录").performClick()
                // Home loads once signed in; a refused sign-in leaves the login screen with its message.
                runCatching { rule.waitUntil(10_000) { backend.log.any { it.endsWith("/mobile/home") } } }
                rule.waitUntil(20_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
                save(scenario, "after-sign-in.png")
            }
        }
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).run { performTextClearance(); performTextInput(text) }

    /** Copies the activity's window into a PNG (PixelCopy; Compose's captureToImage hangs here). */
    private fun save(scenario: ActivityScenario<Activity>, name: String) {
        rule.waitForIdle()
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), name).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }
}

/*
 * Robolectric tests that start the app through its launcher intent and drive the start screens
 * against a loopback MesBackend. Each test first clears the stored session and server address,
 * launches the activity, then signs in by typing the backend's address, a seeded user and the
 * shared password. The empty compose rule attaches to the activity that the scenario launches. The
 * tests check the home header after sign-in, that logout reaches the server and clears the stored
 * session, and that a revoked user is sent back to login when the screen refreshes.
 */
package com.lorvetro.mobile.start

import android.app.Activity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lorvetro.mobile.BuildConfig
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedOut
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: MesMobileApp, the manifest's launcher activity (MainActivity) and MesNavApp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class StartFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own started
     * backend; stop closes it.
     */
    private val backend = MesBackend().start()
    private lateinit var scenario: ActivityScenario<Activity>

    @Before fun launch() {
        // This must run before launch, because the app's store outlives a test and a session left
        // by an earlier test would skip the login screen.
        signedOut()
        // The launch intent resolves to the manifest's launcher activity; the !! fails the test at
        // once if there is none.
        scenario = ActivityScenario.launch(app().packageManager.getLaunchIntentForPackage(app().packageName)!!)
    }

    @After fun stop() {
        scenario.close()
        backend.close()
    }

    private fun signIn(identifier: String) {
        rule.awaitText(BuildConfig.DEFAULT_API_BASE_URL) // the address field, seeded once the start is done
        // Clearing the field first removes the default address it was seeded with, so it holds
        // only the backend's address and not both joined together.
        rule.onNode(hasSetTextAction() and hasText("服务器地址", substring = true)).run { performTextClearance(); performTextInput(backend.baseUrl) }
        rule.onNode(hasSetTextAction() and hasText("账号", substring = true)).performTextInput(identifier)
        rule.onNode(hasSetTextAction() and hasText("密码", substring = true)).performTextInput(Users.PASSWORD)
        rule.onNodeWithText("登录").performClick()
    }

    @Test fun startsAtLoginAndSignsInToHome() {
        // Only this test waits for initialisation to finish; the others rely on the wait at the
        // start of signIn.
        rule.awaitNoText("正在初始化...")
        signIn(Users.QUALITY)
        rule.awaitText("李敏 · 示例制造有限公司")
        rule.awaitText("来料检验")
    }

    @Test fun logoutReturnsToLoginAndEndsTheSession() {
        signIn(Users.OPERATOR)
        rule.awaitText("王强 · 示例制造有限公司")
        // The logout entry may lie below the 900dp window, so the test scrolls to it first; onNode
        // needs exactly one scrollable node to match.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("退出登录"))
        rule.onNodeWithText("退出登录").performClick()
        rule.awaitText("请使用企业账号登录")
        // The backend log records each request as "METHOD path", so this proves the logout reached
        // the server and did not only clear local state.
        assertTrue(backend.log.contains("POST /api/v1/mobile/auth/logout"))
        // The first value of sessionFlow is the stored session, and null means it was cleared.
        assertNull(runBlocking { app().container.repository.sessionFlow.first() })
    }

    @Test fun unauthorisedAnswerReturnsToLogin() {
        signIn(Users.OPERATOR)
        rule.awaitText("王强 · 示例制造有限公司")
        // After revoking user 1, the next authenticated request (sent by the refresh below) is
        // refused. The test expects the login screen and no stored session as the result.
        backend.revokeUser(1)
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.awaitText("请使用企业账号登录")
        assertNull(runBlocking { app().container.repository.sessionFlow.first() })
    }
}

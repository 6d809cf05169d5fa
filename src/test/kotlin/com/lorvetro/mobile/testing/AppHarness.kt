/*
 * Test helpers shared by the tests: the backend replacement on loopback, the app's own repository
 * (from MesMobileApp's container, as the app builds it) pointed at it and signed in, waits for
 * what a screen shows once its network calls return, and replies held back to arrive late.
 */
package com.lorvetro.mobile.testing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.lorvetro.mobile.MesMobileApp
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.stubs.backend.MesBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The seeded users' sign-in names (see stubs/backend/AuthArea.kt); every password is "mes123". */
object Users {
    const val OPERATOR = "operator@example.com"
    const val QUALITY = "quality@example.com"
    const val WAREHOUSE = "warehouse@example.com"
    const val MANAGER = "manager@example.com"
    const val OFFICE = "office@example.com"
    const val PASSWORD = "mes123"
}

/**
 * A compose rule whose effects run on the main thread, as in the app: a screen's network results then
 * resume there, not on OkHttp's threads in the middle of a frame.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(): ComposeContentTestRule = createComposeRule(Dispatchers.Main)

fun app(): MesMobileApp = ApplicationProvider.getApplicationContext()

/** The app's repository with its server address set to [backend], as a user sets it on the login screen. */
fun appRepository(backend: MesBackend): MesRepository = app().container.repository.also { repo ->
    runBlocking { repo.updateServerBaseUrl(backend.baseUrl) }
}

/** The app's repository, pointed at [backend] and signed in as [identifier]. */
fun signedIn(backend: MesBackend, identifier: String = Users.OPERATOR): MesRepository =
    appRepository(backend).also { repo ->
        val result = runBlocking { repo.login(identifier, Users.PASSWORD) }
        check(result is com.lorvetro.mobile.data.network.ApiResult.Success) { "sign-in failed: $result" }
    }

/** The app's repository with no session and no saved server address, as on a new install (the app's store outlives a test). */
fun signedOut(): MesRepository = app().container.repository.also { repo ->
    runBlocking { repo.logout(); repo.updateServerBaseUrl("") }
}

/** Waits until a node with [text] (substring) exists, then returns the first one. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = true, timeoutMillis: Long = 30_000): SemanticsNodeInteraction {
    waitUntil(timeoutMillis) { shows(text, substring) }
    return onAllNodes(hasText(text, substring = substring))[0]
}

/** Waits until no node shows [text]. */
fun ComposeTestRule.awaitNoText(text: String, substring: Boolean = true, timeoutMillis: Long = 30_000) {
    waitUntil(timeoutMillis) { !shows(text, substring) }
}

/** Holds back [backend]'s replies to the requests whose "METHOD path?query" contains [request], until [release]. */
class HeldReply(backend: MesBackend, private val request: String) {
    private val arrived = CountDownLatch(1)
    private val gate = CountDownLatch(1)
    init {
        val before = backend.beforeServe
        backend.beforeServe = { before(it); if (request in it) { arrived.countDown(); gate.await(30, TimeUnit.SECONDS) } }
    }
    /** Waits, running the app, until the request has reached the backend. */
    fun awaitArrival(rule: ComposeTestRule) = rule.waitUntil(30_000) { rule.waitForIdle(); arrived.count == 0L }
    fun release() = gate.countDown()
}

/** Lets [held] go, then checks [check] over [millis] while the app takes in whatever reply comes late. */
fun ComposeTestRule.releaseAndKeep(held: HeldReply, millis: Long = 1_500, check: () -> Unit) {
    held.release()
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) { waitForIdle(); check(); Thread.sleep(50) }
}

/** Whether some node shows [text] (a substring of it unless [substring] is false). */
fun ComposeTestRule.shows(text: String, substring: Boolean = true): Boolean =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

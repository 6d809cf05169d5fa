/*
 * Checks the data layer without UI. It covers how ApiClientFactory.safeCall turns canned Retrofit
 * responses and thrown exceptions into ApiResult.Error, how login stores a session and a 401
 * clears it, how server addresses are normalised, and how pending drafts are kept and counted.
 * Each test runs against its own started MesBackend, which is closed after it, and failing wraps
 * safeCall around a single error response.
 */
package com.lorvetro.mobile.data

import com.lorvetro.mobile.data.local.SessionStore
import com.lorvetro.mobile.data.model.ApiEnvelope
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.appRepository
import com.lorvetro.mobile.testing.signedIn
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val backend = MesBackend().start()

    @After fun stop() = backend.close()

    /**
     * Builds an error response with the given status and raw body; the cast fails the test if
     * safeCall ever returns success.
     */
    private fun failing(code: Int, body: String): ApiResult.Error = runBlocking {
        ApiClientFactory.safeCall<Unit> { Response.error(code, body.toResponseBody()) } as ApiResult.Error
    }

    @Test fun safeCallMapsErrors() = runBlocking {
        // The first field error wins over the message, the message over the status default.
        assertEquals("数量超限", failing(422, """{"message":"m","errors":{"qty":["数量超限","x"]}}""").message)
        // A 403 keeps the server's message and code and reads as forbidden.
        failing(403, """{"message":"无权审批","code":"forbidden"}""").let {
            assertEquals("无权审批", it.message); assertEquals("forbidden", it.errorCode); assertTrue(it.isForbidden)
        }
        // A body that is not JSON falls back to a default message naming the status, and httpCode
        // keeps 503.
        failing(503, "<html>").let { assertEquals("服务端暂时不可用（HTTP 503），请稍后重试。", it.message); assertEquals(503, it.httpCode) }
        // A 409 carries the refreshed approval.
        val conflict = failing(409, """{"message":"已被处理","data":{"approval":{"id":7,"doc_no":"AP-7","kind":"leave",
            "kind_label":"请假","title":"t","status":"approved","status_label":"已通过"}}}""")
        // The approval under data is parsed into refreshedApproval, so a caller can show its new
        // state.
        assertTrue(conflict.isConflict); assertEquals("AP-7", conflict.refreshedApproval?.docNo)
        // A 401 runs the unauthorized callback.
        var unauthorized = false
        // This overload takes the unauthorized callback first, and the 401 must both run it and
        // mark the result.
        val denied = ApiClientFactory.safeCall<Unit>({ unauthorized = true }) { Response.error(401, "{}".toResponseBody()) }
        assertTrue(unauthorized && (denied as ApiResult.Error).isUnauthorized)
        // Transport failures.
        val timeout = ApiClientFactory.safeCall<Unit> { throw SocketTimeoutException() } as ApiResult.Error
        // A socket timeout counts as both a timeout and a network error, while any other
        // IOException counts only as a network error.
        assertTrue(timeout.isTimeout && timeout.isNetworkError)
        val offline = ApiClientFactory.safeCall<Unit> { throw IOException("down") } as ApiResult.Error
        assertTrue(!offline.isTimeout && offline.isNetworkError)
        // A 200 with no body still maps to an error that keeps httpCode 200.
        val empty = ApiClientFactory.safeCall<Unit> { Response.success<ApiEnvelope<Unit>>(null) }
        assertEquals(200, (empty as ApiResult.Error).httpCode)
    }

    @Test fun signInStoresTokenAndUserAnd401ClearsIt() = runBlocking {
        val repo = appRepository(backend)
        val result = repo.login(Users.OPERATOR, Users.PASSWORD)
        assertTrue(result.toString(), result is ApiResult.Success)
        assertEquals("王强", repo.sessionFlow.first()!!.user.name)
        // The token lands in the app container's urlHolder, where later calls pick it up.
        assertEquals((result as ApiResult.Success).data.token, app().container.urlHolder.bearerToken)

        // A wrong password maps to the login error message.
        val refused = repo.login(Users.OPERATOR, "wrong") as ApiResult.Error
        assertEquals("账号或密码错误", refused.message)

        // The server ends the session: the next call's 401 clears the stored session.
        backend.revokeUser(1)
        // The 401 from refreshMe clears both the stored session and the bearer token.
        assertTrue((repo.refreshMe() as ApiResult.Error).isUnauthorized)
        assertNull(repo.sessionFlow.first())
        assertNull(app().container.urlHolder.bearerToken)
    }

    @Test fun serverAddressIsNormalisedAndUsed() = runBlocking {
        assertEquals("http://mes.local:8080", SessionStore.normalizeBaseUrl("  mes.local:8080 "))
        assertEquals("https://mes.example", SessionStore.normalizeBaseUrl("https://mes.example"))
        assertEquals("", SessionStore.normalizeBaseUrl(" "))
        val repo = appRepository(backend)
        // appRepository starts out pointed at this backend.
        assertEquals(backend.baseUrl, repo.getServerBaseUrl())
        repo.login(Users.MANAGER, Users.PASSWORD)
        // The backend logs each request as method and path, so this shows the login reached it.
        assertTrue(backend.log.any { it == "POST /api/v1/mobile/auth/login" })
    }

    @Test fun pendingDraftsAreSavedListedCountedAndCleared() = runBlocking {
        val repo = signedIn(backend)
        repo.savePendingReportDraft(PendingReportDraft(dispatchId = 11, idempotencyKey = "k1", goodQty = "5"))
        // A second report draft for dispatch 11 replaces the first, so only 6 is listed.
        repo.savePendingReportDraft(PendingReportDraft(dispatchId = 11, idempotencyKey = "k1", goodQty = "6"))
        repo.savePendingExceptionDraft(PendingExceptionDraft(dispatchId = 12, idempotencyKey = "k2", type = "equipment", description = "停机"))
        assertEquals(listOf("6"), repo.listPendingReportDrafts().map { it.goodQty })
        assertEquals("停机", repo.getPendingExceptionDraft(12)?.description)
        // The count adds report and exception drafts, one of each here.
        assertEquals(2, repo.pendingDraftCountFlow.first())
        repo.clearPendingReportDraft(11)
        repo.clearPendingExceptionDraft(12)
        // Clearing by dispatch id removes both, bringing the count to zero.
        assertEquals(0, repo.pendingDraftCountFlow.first())
    }
}

package com.lorvetro.mobile.data

import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.appRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val backend = MesBackend().start()

    @After fun stop() = backend.close()

    @Test fun signInStoresTokenAndUser() = runBlocking {
        val repo = appRepository(backend)
        val result = repo.login(Users.OPERATOR, Users.PASSWORD)
        assertTrue(result.toString(), result is ApiResult.Success)
        val session = repo.sessionFlow.first()!!
        assertEquals("王强", session.user.name)
        assertEquals((result as ApiResult.Success).data.token, app().container.urlHolder.bearerToken)
    }
}

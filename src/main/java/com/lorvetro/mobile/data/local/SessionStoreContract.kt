/*
 * Declares storage for the login session, the server base URL and per-dispatch offline drafts of
 * reports and exceptions. The session, the URL and the pending-draft count are exposed as flows,
 * and every other operation is a suspending call.
 */
package com.lorvetro.mobile.data.local

import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import kotlinx.coroutines.flow.Flow

interface SessionStoreContract {
    val sessionFlow: Flow<StoredSession?>
    val serverBaseUrlFlow: Flow<String?>
    suspend fun getToken(): String?
    suspend fun getServerBaseUrl(): String?
    suspend fun setServerBaseUrl(url: String)
    suspend fun saveSession(token: String, user: MobileUserDto)
    suspend fun updateUser(user: MobileUserDto)
    suspend fun clearUserSessionAndData()

    suspend fun listPendingReportDrafts(): List<PendingReportDraft>
    /**
     * Returns null when no report draft is stored for that dispatch, because drafts are looked up
     * by dispatchId.
     */
    suspend fun getPendingReportDraft(dispatchId: Long): PendingReportDraft?
    suspend fun savePendingReportDraft(draft: PendingReportDraft)
    suspend fun clearPendingReportDraft(dispatchId: Long)

    suspend fun listPendingExceptionDrafts(): List<PendingExceptionDraft>
    suspend fun getPendingExceptionDraft(dispatchId: Long): PendingExceptionDraft?
    suspend fun savePendingExceptionDraft(draft: PendingExceptionDraft)
    suspend fun clearPendingExceptionDraft(dispatchId: Long)

    /**
     * Emits the number of pending drafts.
     */
    val pendingDraftCountFlow: Flow<Int>
}

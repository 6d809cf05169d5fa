/*
 * Keeps a mobile login session, a server base URL and pending per-dispatch drafts in one
 * Preferences DataStore, with the user and each draft collection stored as JSON strings. Reads are
 * flows mapped from dataStore.data, and the one-shot getters take the first emission. Writes go
 * through dataStore.edit, so each read-modify-write of a draft map happens in a single
 * transaction. Stored JSON that cannot be decoded reads as no session or no drafts rather than
 * throwing. Saving a new session and clearing the session both drop all drafts.
 */
package com.lorvetro.mobile.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.PendingExceptionDraft
import com.lorvetro.mobile.data.model.PendingReportDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The primary constructor takes the DataStore directly, and the secondary one gets it from a
 * Context.
 */
class SessionStore(
    private val dataStore: DataStore<Preferences>,
    private val json: Json,
) : SessionStoreContract {

    constructor(context: Context, json: Json) : this(context.mesDataStore, json)

    /**
     * These key names are what is written to disk, so renaming one leaves values saved under the
     * old name unreadable.
     */
    private object Keys {
        val SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val USER_JSON = stringPreferencesKey("user_json")
        val REPORT_DRAFTS_JSON = stringPreferencesKey("pending_report_drafts_json")
        val EXCEPTION_DRAFTS_JSON = stringPreferencesKey("pending_exception_drafts_json")
    }

    override val serverBaseUrlFlow: Flow<String> =
        dataStore.data.map { prefs -> normalizeBaseUrl(prefs[Keys.SERVER_BASE_URL] ?: "") }

    override val sessionFlow: Flow<StoredSession?> =
        dataStore.data.map { prefs ->
            val token = prefs[Keys.AUTH_TOKEN]
            val userJson = prefs[Keys.USER_JSON]
            // A session exists only when both the token and the user JSON are non-blank. User JSON
            // that fails to decode also yields null.
            if (token.isNullOrBlank() || userJson.isNullOrBlank()) {
                null
            } else runCatching {
                StoredSession(
                    token = token,
                    user = json.decodeFromString(MobileUserDto.serializer(), userJson),
                )
            }.getOrNull()
        }

    override suspend fun getServerBaseUrl(): String =
        serverBaseUrlFlow.first()

    override suspend fun setServerBaseUrl(url: String) {
        val normalized = normalizeBaseUrl(url)
        dataStore.edit { it[Keys.SERVER_BASE_URL] = normalized }
    }

    /**
     * This returns the raw stored value, so it can return a blank token that sessionFlow would
     * treat as no session.
     */
    override suspend fun getToken(): String? =
        dataStore.data.map { it[Keys.AUTH_TOKEN] }.first()

    /**
     * The two draft kinds are counted separately, so one dispatch with both a report draft and an
     * exception draft counts as 2.
     */
    override val pendingDraftCountFlow: Flow<Int> =
        dataStore.data.map { prefs ->
            decodeReportDrafts(prefs[Keys.REPORT_DRAFTS_JSON]).size +
                decodeExceptionDrafts(prefs[Keys.EXCEPTION_DRAFTS_JSON]).size
        }

    override suspend fun saveSession(token: String, user: MobileUserDto) {
        dataStore.edit {
            // 保存新会话时，在同一次编辑中清理已有的报工与异常草稿。
            it.remove(Keys.REPORT_DRAFTS_JSON)
            it.remove(Keys.EXCEPTION_DRAFTS_JSON)
            it[Keys.AUTH_TOKEN] = token
            it[Keys.USER_JSON] = json.encodeToString(MobileUserDto.serializer(), user)
        }
    }

    override suspend fun updateUser(user: MobileUserDto) {
        dataStore.edit {
            // With no token this is a no-op, so user data can only be replaced while a session is
            // stored.
            if (it[Keys.AUTH_TOKEN].isNullOrBlank()) return@edit
            it[Keys.USER_JSON] =
                json.encodeToString(MobileUserDto.serializer(), user)
        }
    }

    override suspend fun clearUserSessionAndData() {
        dataStore.edit {
            val base = it[Keys.SERVER_BASE_URL]
            // clear() 擦除全部数据；随后写回服务器地址，使其得以保留。
            it.clear()
            // If the URL was absent or blank, nothing is written back and the store ends up empty.
            if (!base.isNullOrBlank()) {
                it[Keys.SERVER_BASE_URL] = base
            }
        }
    }

    override suspend fun savePendingReportDraft(draft: PendingReportDraft) {
        dataStore.edit {
            // If the stored JSON fails to decode, this starts from an empty map, so the next save
            // replaces the unreadable content.
            val current = decodeReportDrafts(it[Keys.REPORT_DRAFTS_JSON]).toMutableMap()
            // Drafts are keyed by the dispatchId string, for example 42 becomes "42". Saving again
            // for the same dispatch overwrites the earlier draft.
            current[draft.dispatchId.toString()] = draft
            it[Keys.REPORT_DRAFTS_JSON] =
                json.encodeToString(
                    MapSerializer(String.serializer(), PendingReportDraft.serializer()),
                    current,
                )
        }
    }

    /**
     * The lookup uses the same string form of the id that savePendingReportDraft writes.
     */
    override suspend fun getPendingReportDraft(dispatchId: Long): PendingReportDraft? =
        dataStore.data.map { prefs ->
            decodeReportDrafts(prefs[Keys.REPORT_DRAFTS_JSON])[dispatchId.toString()]
        }.first()

    override suspend fun listPendingReportDrafts(): List<PendingReportDraft> =
        dataStore.data.map { prefs ->
            decodeReportDrafts(prefs[Keys.REPORT_DRAFTS_JSON]).values.toList()
        }.first()

    override suspend fun clearPendingReportDraft(dispatchId: Long) {
        dataStore.edit {
            val current = decodeReportDrafts(it[Keys.REPORT_DRAFTS_JSON]).toMutableMap()
            current.remove(dispatchId.toString())
            // Removing the key when the map is empty means no "{}" value is left behind. Both
            // cases decode to an empty map.
            if (current.isEmpty()) {
                it.remove(Keys.REPORT_DRAFTS_JSON)
            } else {
                it[Keys.REPORT_DRAFTS_JSON] =
                    json.encodeToString(
                        MapSerializer(String.serializer(), PendingReportDraft.serializer()),
                        current,
                    )
            }
        }
    }

    override suspend fun savePendingExceptionDraft(draft: PendingExceptionDraft) {
        dataStore.edit {
            // This follows the same read, replace and re-encode steps as the report drafts, using
            // a separate key.
            val current = decodeExceptionDrafts(it[Keys.EXCEPTION_DRAFTS_JSON]).toMutableMap()
            current[draft.dispatchId.toString()] = draft
            it[Keys.EXCEPTION_DRAFTS_JSON] =
                json.encodeToString(
                    MapSerializer(String.serializer(), PendingExceptionDraft.serializer()),
                    current,
                )
        }
    }

    override suspend fun getPendingExceptionDraft(dispatchId: Long): PendingExceptionDraft? =
        dataStore.data.map { prefs ->
            decodeExceptionDrafts(prefs[Keys.EXCEPTION_DRAFTS_JSON])[dispatchId.toString()]
        }.first()

    override suspend fun listPendingExceptionDrafts(): List<PendingExceptionDraft> =
        dataStore.data.map { prefs ->
            decodeExceptionDrafts(prefs[Keys.EXCEPTION_DRAFTS_JSON]).values.toList()
        }.first()

    override suspend fun clearPendingExceptionDraft(dispatchId: Long) {
        dataStore.edit {
            val current = decodeExceptionDrafts(it[Keys.EXCEPTION_DRAFTS_JSON]).toMutableMap()
            current.remove(dispatchId.toString())
            // The key is removed when the last exception draft goes, the same as for report
            // drafts.
            if (current.isEmpty()) {
                it.remove(Keys.EXCEPTION_DRAFTS_JSON)
            } else {
                it[Keys.EXCEPTION_DRAFTS_JSON] =
                    json.encodeToString(
                        MapSerializer(String.serializer(), PendingExceptionDraft.serializer()),
                        current,
                    )
            }
        }
    }

    /**
     * Null and blank input give an empty map without attempting to decode. Malformed JSON also
     * gives an empty map.
     */
    private fun decodeReportDrafts(raw: String?): Map<String, PendingReportDraft> =
        if (raw.isNullOrBlank()) {
            emptyMap()
        } else {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), PendingReportDraft.serializer()),
                    raw,
                )
            }.getOrDefault(emptyMap())
        }

    private fun decodeExceptionDrafts(raw: String?): Map<String, PendingExceptionDraft> =
        if (raw.isNullOrBlank()) {
            emptyMap()
        } else {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), PendingExceptionDraft.serializer()),
                    raw,
                )
            }.getOrDefault(emptyMap())
        }

    companion object {
        fun normalizeBaseUrl(raw: String): String {
            val t = raw.trim()
            if (t.isEmpty()) return ""
            return if (t.startsWith("http://") || t.startsWith("https://")) t else "http://$t"
        }
    }
}

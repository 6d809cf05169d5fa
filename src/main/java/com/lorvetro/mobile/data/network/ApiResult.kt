/*
 * Wraps the outcome of a network call as either Success, which carries the payload with an
 * optional message, counts and meta, or Error, which carries a message with optional HTTP and
 * error codes, flags classing the failure and an optional refreshed approval.
 */
package com.lorvetro.mobile.data.network

import com.lorvetro.mobile.data.model.ApiMeta
import com.lorvetro.mobile.data.model.ApprovalDto

/** Typed result wrapper: either a successful payload or an error description. */
sealed class ApiResult<out T> {
    data class Success<T>(
        val data:        T,
        val message:     String? = null,
        val unreadCount: Int?    = null,
        val total:       Int?    = null,
        val meta:        ApiMeta? = null,
    ) : ApiResult<T>()

    /**
     * Extends ApiResult<Nothing>, so with T covariant one Error value fits any ApiResult<T>.
     */
    data class Error(
        val message:           String,
        val httpCode:          Int?    = null,
        val errorCode:         String? = null,
        val isUnauthorized:    Boolean = false,
        val isForbidden:       Boolean = false,
        val isConflict:        Boolean = false,
        val isNetworkError:    Boolean = false,
        val isTimeout:         Boolean = false,
        /** Refreshed approval object carried along with the error, if any. */
        val refreshedApproval: ApprovalDto? = null,
    ) : ApiResult<Nothing>()
}

/*
 * Holds a changeable base URL and bearer token, volatile so writes reach other threads.
 */
package com.lorvetro.mobile.data.network

class DynamicBaseUrlHolder(initialBaseUrl: String) {
    @Volatile var baseUrl: String = initialBaseUrl
    @Volatile var bearerToken: String? = null
}

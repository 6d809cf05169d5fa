/*
 * Builds the Retrofit MesApiService and turns its responses into ApiResult values. create installs
 * an interceptor that reads DynamicBaseUrlHolder on every request, so a change to the base URL or
 * token applies without rebuilding the client. The shared json instance decodes success bodies
 * through the converter and is reused by safeCall to parse error bodies. Build the service once
 * with create, then wrap each service call in safeCall.
 */
package com.lorvetro.mobile.data.network

import com.lorvetro.mobile.data.model.ApiEnvelope
import com.lorvetro.mobile.data.model.ApiErrorResponse
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClientFactory {
    /**
     * Unknown keys are ignored so that new server fields don't break decoding, and
     * coerceInputValues replaces nulls or unknown enum values with property defaults; on encoding,
     * nulls are omitted and defaults are written.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun create(urlHolder: DynamicBaseUrlHolder, enableLogging: Boolean = false): MesApiService {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val original = chain.request()
                    // If the holder's URL doesn't parse, the request keeps its original URL.
                    val base = urlHolder.baseUrl.trimEnd('/').toHttpUrlOrNull()
                    // Rebase each request onto the holder's current base URL, keeping the base path as a prefix.
                    val newUrl = if (base != null) {
                        val basePath = base.encodedPathSegments.filter { it.isNotEmpty() }
                        val requestPath = original.url.encodedPathSegments.filter { it.isNotEmpty() }
                        original.url.newBuilder()
                            .scheme(base.scheme)
                            .host(base.host)
                            .port(base.port)
                            .encodedPath("/" + (basePath + requestPath).joinToString("/"))
                            .build()
                    } else original.url
                    val req = original.newBuilder()
                        .url(newUrl)
                        .header("Accept", "application/json")
                        .apply {
                            // A null or blank token sends no Authorization header.
                            urlHolder.bearerToken?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
                        }
                        .build()
                    return chain.proceed(req)
                }
            })
        // Interceptors run in the order they are added, so the logger sees the already rewritten
        // URL; BASIC logs request and response lines without bodies.
        if (enableLogging) {
            builder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        }
        // Placeholder; the interceptor replaces scheme, host and port on every request.
        val baseUrl = "http://localhost/"
        val contentType = "application/json".toMediaType()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
            .create(MesApiService::class.java)
    }

    /**
     * On HTTP success with a null body, safeCall returns an Error carrying the status; otherwise
     * it returns Success with the data, the message and the meta fields.
     */
    suspend fun <T> safeCall(
        onUnauthorized: suspend () -> Unit = {},
        call: suspend () -> Response<ApiEnvelope<T>>
    ): ApiResult<T> {
        return try {
            val response = call()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) ApiResult.Success(body.data, body.message, body.meta?.unreadCount, body.meta?.total, body.meta)
                else ApiResult.Error("服务端返回数据为空，请重试。", httpCode = response.code())
            } else {
                val raw = response.errorBody()?.string()
                // An unreadable or non-JSON error body leaves parsed as null, so the message falls
                // back to defaultHttpMessage.
                val parsed = raw?.let { runCatching { json.decodeFromString(ApiErrorResponse.serializer(), it) }.getOrNull() }
                // The first field validation message comes first, then a non-blank server message,
                // then the status default.
                val message = parsed?.errors?.values?.firstOrNull()?.firstOrNull()
                    ?: parsed?.message?.takeIf { it.isNotBlank() }
                    ?: defaultHttpMessage(response.code())
                // The callback runs before the Error is built, and an exception it throws is
                // turned into a generic Error by the last catch.
                if (response.code() == 401) onUnauthorized()
                ApiResult.Error(
                    message = message,
                    httpCode = response.code(),
                    errorCode = parsed?.code,
                    isUnauthorized = response.code() == 401,
                    isForbidden = response.code() == 403,
                    isConflict = response.code() == 409,
                    refreshedApproval = parsed?.data?.approval
                )
            }
        } catch (_: SocketTimeoutException) {
            ApiResult.Error(
                message = "请求超时，未收到服务端确认。当前输入已保留，请联网后点击重试。",
                isTimeout = true,
                isNetworkError = true
            )
        } catch (_: IOException) {
            ApiResult.Error(
                message = "网络连接失败，请检查车间 Wi-Fi 或服务器地址后重试。",
                isNetworkError = true
            )
        } catch (e: CancellationException) {
            // A cancelled caller stops here; it gets no result to handle.
            throw e
        } catch (e: Exception) {
            ApiResult.Error(e.message ?: "请求异常，请稍后重试。")
        }
    }

    /**
     * Any unlisted code falls through: 503 hits the 500..599 branch, while 418 gets the generic
     * message with its code.
     */
    private fun defaultHttpMessage(code: Int): String = when (code) {
        401 -> "登录状态已失效，请重新登录。"
        403 -> "您没有执行此操作的权限。"
        404 -> "未找到对应记录或无权访问。"
        409 -> "单据状态已变化，请刷新查看最新结果。"
        422 -> "提交内容不符合业务规则，请检查后重试。"
        429 -> "操作过于频繁，请稍后再试。"
        in 500..599 -> "服务端暂时不可用（HTTP $code），请稍后重试。"
        else -> "请求失败（HTTP $code）。"
    }
}

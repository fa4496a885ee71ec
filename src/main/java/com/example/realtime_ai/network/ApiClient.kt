/*
 * Sends JSON requests to the backend and decodes the replies. get and post build an OkHttp request
 * on baseUrl plus the path. execute adds the stored session token, runs the call on the IO
 * dispatcher and turns the body into the given class. Any exception, including a non-2xx status,
 * comes back as a failed Result instead of being thrown.
 */
package com.example.realtime_ai.network

import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.model.HttpException
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * 后端 API 客户端
 *
 * JSON 由 Gson 编解码，请求带上当前会话的 token；非 2xx 响应以 HttpException 失败。
 */
class ApiClient(private val authManager: AuthManager) {

    /**
     * baseUrl is read on each request, so changing it also redirects instances that already exist.
     */
    companion object {
        /** 默认后端地址：本机（stubs/ 中的后端替身在此监听） */
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8787"

        /** 后端地址设置，所有 ApiClient 共用 */
        @Volatile
        var baseUrl: String = DEFAULT_BASE_URL

        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One OkHttpClient serves all instances, so connections and threads are shared.
         */
        private val client = OkHttpClient()
    }

    private val gson = Gson()

    suspend fun <T> get(path: String, clazz: Class<T>): Result<T> =
        execute(Request.Builder().url(baseUrl + path).get(), clazz)

    suspend fun <T> post(path: String, body: Any, clazz: Class<T>): Result<T> =
        execute(Request.Builder().url(baseUrl + path).post(gson.toJson(body).toRequestBody(JSON)), clazz)

    private suspend fun <T> execute(builder: Request.Builder, clazz: Class<T>): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The token is read on every call, so a sign-in or sign-out applies to the next
                // request. With no token, no Authorization header is sent.
                authManager.getToken()?.let { builder.header("Authorization", "Bearer $it") }
                client.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // The response body becomes the error message, or the HTTP status message
                        // when the body is blank.
                        throw HttpException(response.code, text.ifBlank { response.message })
                    }
                    // Gson returns null for an empty body, which becomes an IOException and so a
                    // failed Result.
                    gson.fromJson(text, clazz) ?: throw IOException("响应为空")
                }
            }
        }
}

/*
 * Keeps the email-code sign-in session. sendOtp and verifyOtp call the backend through an
 * ApiClient built on this same manager, and a successful verify stores the returned token in the
 * private "auth" preferences. Every ApiClient request reads that token back through getToken, and
 * signOut deletes it.
 */
package com.example.realtime_ai.auth

import android.content.Context
import com.example.realtime_ai.model.OtpRequest
import com.example.realtime_ai.model.OtpResponse
import com.example.realtime_ai.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 登录状态管理
 *
 * 邮箱验证码登录；会话 token 保存在 SharedPreferences 中。
 */
class AuthManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "auth"
        private const val KEY_TOKEN = "token"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Lazy and built with this manager, because ApiClient reads the token from it on each request.
     */
    private val apiClient by lazy { ApiClient(this) }

    /**
     * Only checks that a token is stored; the backend is not asked whether it is still valid.
     */
    fun isLoggedIn(): Boolean = getToken() != null

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * 向邮箱发送登录验证码
     */
    suspend fun sendOtp(email: String): Result<OtpResponse> =
        apiClient.post("/api/auth/otp/send", OtpRequest(email), OtpResponse::class.java)

    /**
     * 校验验证码，成功后保存 token
     */
    suspend fun verifyOtp(email: String, code: String): Result<Unit> =
        apiClient.post("/api/auth/otp/verify", OtpRequest(email, code), OtpResponse::class.java)
            .mapCatching { response ->
                val token = requireNotNull(response.token) { "未返回 token" }
                // apply() updates the in-memory preferences at once, so getToken and the next
                // request see the token immediately while the disk write finishes later.
                prefs.edit().putString(KEY_TOKEN, token).apply()
            }

    suspend fun signOut() {
        withContext(Dispatchers.IO) {
            // commit() writes synchronously, so it runs on the IO dispatcher and the token is gone
            // from disk before signOut returns.
            prefs.edit().remove(KEY_TOKEN).commit()
        }
    }
}

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 邮箱验证码响应：校验成功时带 token
 */
data class OtpResponse(
    @SerializedName("token")
    val token: String? = null
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 邮箱验证码请求：发送时只带 email，校验时带 email 和 code
 */
data class OtpRequest(
    @SerializedName("email")
    val email: String,
    @SerializedName("code")
    val code: String? = null
)

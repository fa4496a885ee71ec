package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

// 用户信息模型
data class UserInfo(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("robotId")
    val robotId: String,
    @SerializedName("roomId")
    val roomId: String,
    @SerializedName("sdkAppId")
    val sdkAppId: Int,
    @SerializedName("userSig")
    val userSig: String
)

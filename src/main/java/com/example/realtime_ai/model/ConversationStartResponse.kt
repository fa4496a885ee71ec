package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 启动对话响应
 */
data class ConversationStartResponse(
    @SerializedName("taskId")
    val taskId: String,
    @SerializedName("userInfo")
    val userInfo: UserInfo,
    @SerializedName("quota")
    val quota: QuotaInfo?
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 停止对话响应
 */
data class ConversationStopResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String?
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 停止对话请求
 */
data class ConversationStopRequest(
    @SerializedName("taskId")
    val taskId: String
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 启动对话请求
 */
data class ConversationStartRequest(
    @SerializedName("agentId")
    val agentId: String,
    @SerializedName("customConfig")
    val customConfig: Map<String, Any>? = null
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 翻译/对话数据结构（对话消息完整实体）
 */
data class MessageContent(
    // 对话消息内容
    @SerializedName("text") val text: String?,
    @SerializedName("content") val content: String?,
    @SerializedName("message") val message: String?,

    @SerializedName("roundid") val roundid: String?,
    @SerializedName("end") val end: Boolean = false,
    // 状态值
    @SerializedName("state") val state: Int? = null
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 对话消息数据类
 */
data class ConversationMessage(
    @SerializedName("sender")
    val sender: String?,  // 发送者
    
    @SerializedName("text")
    val text: String,
    
    @SerializedName("type")
    val type: String,  // 消息类型
    
    @SerializedName("roundid")
    val roundid: String?,  // 回合 ID
    
    @SerializedName("end")
    val end: Boolean = false,
    
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()
)

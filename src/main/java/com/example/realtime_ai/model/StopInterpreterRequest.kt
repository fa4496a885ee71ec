package com.example.realtime_ai.model

/**
 * 停止翻译请求模型
 */
data class StopInterpreterRequest(
        val taskId: String
)

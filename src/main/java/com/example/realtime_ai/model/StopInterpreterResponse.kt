package com.example.realtime_ai.model

/**
 * 停止翻译响应模型
 */
data class StopInterpreterResponse(
        val success: Boolean,
        val message: String
)

package com.example.realtime_ai.model

/**
 * 响应模型
 */
data class StartInterpreterResponse(
        val code: String,
        val message: String,
        val taskId: String,
        val userInfo: TRTCUserInfo?,
        val quota: QuotaInfo
)

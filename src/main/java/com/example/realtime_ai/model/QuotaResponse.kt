package com.example.realtime_ai.model

/**
 * 用户配额响应
 */
data class QuotaResponse(
    val quota: QuotaInfo,
    val resetTime: String
)

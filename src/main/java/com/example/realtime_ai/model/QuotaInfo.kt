package com.example.realtime_ai.model

/**
 * 配额信息
 */
data class QuotaInfo(
    val daily: Int,      // 每日配额
    val used: Int,       // 已使用
    val remaining: Int   // 剩余
)

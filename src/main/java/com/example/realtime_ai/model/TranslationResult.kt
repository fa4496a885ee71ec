package com.example.realtime_ai.model

// 翻译结果的顶层结构
data class TranslationResult(
    val type: Int,
    val sender: String,
    val payload: TranslationPayload
)

package com.example.realtime_ai.model

// 翻译结果的内部负载
data class TranslationPayload(
    val text: String? = null,
    val translation_text: String? = null,
    val translation_language: String? = null,
    val start_time_ms: Long = 0L,
    val end_time_ms: Long = 0L,
    val end: Boolean = false,
    val roundid: String? = null
)

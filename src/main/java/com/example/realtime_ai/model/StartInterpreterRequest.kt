package com.example.realtime_ai.model

/**
 * 启动同传请求
 */
data class StartInterpreterRequest(
    val sourceLanguage: String,
    val targetLanguages: List<String>,
    val translationMode: Int = 1,
    val region: String = "ap-guangzhou",
    val voiceId: String? = null,
    val engineModelType: String? = null
)

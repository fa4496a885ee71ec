/*
 * Wraps the interpreter start and stop endpoints. Each method builds a request model and posts it
 * through the shared ApiClient, then returns that client's Result unchanged. startInterpreter
 * picks an ASR model from the source language and fixes the region, while stopInterpreter sends
 * only a task id.
 */
package com.example.realtime_ai.interpreter

import com.example.realtime_ai.model.StartInterpreterRequest
import com.example.realtime_ai.model.StartInterpreterResponse
import com.example.realtime_ai.model.StopInterpreterRequest
import com.example.realtime_ai.model.StopInterpreterResponse
import com.example.realtime_ai.network.ApiClient

/**
 * 同声传译服务管理器
 */
class InterpreterService(private val apiClient: ApiClient) {
    
    /**
     * 启动同声传译任务
     * @param sourceLanguage 源语言
     * @param targetLanguages 目标语言列表
     * @param translationMode 翻译模式
     * @param voiceId 音色ID（可选）
     */
    suspend fun startInterpreter(
        sourceLanguage: String,
        targetLanguages: List<String>,
        translationMode: Int = 1,
        voiceId: String? = null
    ): Result<StartInterpreterResponse> {
        
        // 根据源语言选择 ASR 模型
        val engineModelType = when (sourceLanguage) {
            "zh" -> "16k_zh_en_caption"  // 中文源语言：使用中英混合模型
            "en" -> "16k_en_caption"     // 英文源语言：使用英文模型
            else -> null                  // 其他语言：不指定模型
        }
        
        // The region is the same for every request. engineModelType is null for any source other
        // than zh or en, so "ja", for example, sends no model.
        val request = StartInterpreterRequest(
            sourceLanguage = sourceLanguage,
            targetLanguages = targetLanguages,
            translationMode = translationMode,
            region = "ap-guangzhou",  // 默认使用广州区域
            voiceId = voiceId,
            engineModelType = engineModelType  // 指定 ASR 模型类型
        )
        
        // The reply is parsed through the StartInterpreterResponse class token, and any failure is
        // carried in the returned Result rather than handled here.
        return apiClient.post("/api/interpreter/start", request, StartInterpreterResponse::class.java)
    }
    
    /**
     * 停止同声传译任务
     */
    suspend fun stopInterpreter(taskId: String): Result<StopInterpreterResponse> {
        val request = StopInterpreterRequest(taskId = taskId)
        return apiClient.post(
            "/api/interpreter/stop",
            request,
            StopInterpreterResponse::class.java
        )
    }
}

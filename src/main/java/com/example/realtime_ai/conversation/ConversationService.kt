/*
 * Wraps the backend's conversation endpoints: listing agents and voices, and starting and stopping
 * a conversation task. Every call goes through the given ApiClient, so network and HTTP errors
 * arrive as failed Results. Successful replies are only reshaped with map, and failures pass
 * through unchanged.
 */
package com.example.realtime_ai.conversation

import com.example.realtime_ai.model.AgentInfo
import com.example.realtime_ai.model.AgentListResponse
import com.example.realtime_ai.model.ConversationStartRequest
import com.example.realtime_ai.model.ConversationStartResponse
import com.example.realtime_ai.model.ConversationStopRequest
import com.example.realtime_ai.model.ConversationStopResponse
import com.example.realtime_ai.model.Voice
import com.example.realtime_ai.model.VoicesResponse
import com.example.realtime_ai.network.ApiClient

/**
 * AI 对话服务
 */
class ConversationService(private val apiClient: ApiClient) {

    /**
     * 智能体列表：私有、系统、公共三类依次合并
     */
    suspend fun loadAgents(): Result<List<AgentInfo>> =
        apiClient.get("/api/agents", AgentListResponse::class.java).map { response ->
            val data = response.data
            // Null groups become empty lists, so the order is private, then system, then public.
            // For example, 1 private and 3 system agents give a list whose index 1 is the first
            // system agent.
            data.`private`.orEmpty() + data.system.orEmpty() + data.`public`.orEmpty()
        }

    /**
     * Only the voices list is kept from the response.
     */
    suspend fun loadVoices(): Result<List<Voice>> =
        apiClient.get("/api/tts/voices", VoicesResponse::class.java).map { it.voices }

    /** 所选音色放在 customConfig 的 voiceId 中；未选音色时不带 customConfig */
    suspend fun startConversation(agentId: String, voiceId: String? = null): Result<ConversationStartResponse> =
        apiClient.post(
            "/api/conversation/start",
            ConversationStartRequest(agentId = agentId, customConfig = voiceId?.let { mapOf("voiceId" to it) }),
            ConversationStartResponse::class.java
        )

    suspend fun stopConversation(taskId: String): Result<ConversationStopResponse> =
        apiClient.post(
            "/api/conversation/stop",
            ConversationStopRequest(taskId = taskId),
            ConversationStopResponse::class.java
        )
}

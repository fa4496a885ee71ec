package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 智能体列表响应
 */
data class AgentListResponse(
    @SerializedName("data")
    val data: AgentCategories
)

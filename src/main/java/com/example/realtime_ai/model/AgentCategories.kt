package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 智能体列表 - 按类别分组
 */
data class AgentCategories(
    @SerializedName("private")
    val `private`: List<AgentInfo>? = null,
    
    @SerializedName("system")
    val system: List<AgentInfo>? = null,
    
    @SerializedName("public")
    val `public`: List<AgentInfo>? = null
)

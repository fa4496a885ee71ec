package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 智能体基本信息
 */
data class AgentInfo(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("name")
    val name: String,
    
    @SerializedName("description")
    val description: String?,
    
    @SerializedName("category")
    val category: String? = null,
    
    @SerializedName("avatar")
    val avatar: String? = null,
    
    @SerializedName("created_at")
    val createdAt: String? = null
)

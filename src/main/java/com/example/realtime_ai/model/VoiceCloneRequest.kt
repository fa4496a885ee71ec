package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 声音克隆请求
 */
data class VoiceCloneRequest(
    @SerializedName("name")
    val name: String,
    @SerializedName("audioBase64")
    val audioBase64: String
)

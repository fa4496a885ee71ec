package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 声音克隆响应
 */
data class VoiceCloneResponse(
    @SerializedName("voiceId")
    val voiceId: String
)

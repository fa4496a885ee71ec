package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

// TTS 请求模型
data class TTSRequest(
    @SerializedName("text")
    val text: String,
    @SerializedName("voiceId")
    val voiceId: String
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

// TTS 响应模型
data class TTSResponse(
    @SerializedName("audio")
    val audio: String,
    @SerializedName("quota")
    val quota: QuotaInfo? = null
)

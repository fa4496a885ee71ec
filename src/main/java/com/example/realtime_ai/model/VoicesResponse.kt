package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 音色列表响应
 */
data class VoicesResponse(
    @SerializedName("voices")
    val voices: List<Voice>
)

package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 音频块数据
 */
data class AudioChunk(
    @SerializedName("Type")
    val Type: String,          // 音频数据类型
    
    @SerializedName("ChunkId")
    val ChunkId: Int,          // 音频序列号
    
    @SerializedName("Audio")
    val Audio: String,         // 音频数据内容
    
    @SerializedName("IsEnd")
    val IsEnd: Boolean         // 是否为最后一帧
)

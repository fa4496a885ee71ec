package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

/**
 * 音色信息
 */
data class Voice(
    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("language")
    val language: String?,

    @SerializedName("sampleText")
    val sampleText: String? = null
)

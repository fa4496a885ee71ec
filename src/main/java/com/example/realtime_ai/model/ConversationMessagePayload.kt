/*
 * Pairs an integer message type and an optional sender with a nested MessageContent, mapped by
 * Gson field names.
 */
package com.example.realtime_ai.model

import com.google.gson.annotations.SerializedName

data class ConversationMessagePayload(
    @SerializedName("type")
    val type: Int,
    
    @SerializedName("sender")
    val sender: String?,
    
    @SerializedName("payload")
    val payload: MessageContent
)

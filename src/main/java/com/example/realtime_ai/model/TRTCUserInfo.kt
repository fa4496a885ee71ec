/*
 * Holds the room credentials that a start-interpreter response may carry, or leave null.
 */
package com.example.realtime_ai.model

/**
 * Here roomId is an Int, but in UserInfo it is a String.
 */
data class TRTCUserInfo(val sdkAppId: Int, val roomId: Int, val userId: String, val userSig: String, val robotId: String)

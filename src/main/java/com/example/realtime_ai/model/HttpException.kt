package com.example.realtime_ai.model

/**
 * HTTP异常
 */
class HttpException(val code: Int, message: String) : Exception("HTTP $code: $message")

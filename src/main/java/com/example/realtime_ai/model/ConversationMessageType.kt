package com.example.realtime_ai.model

/**
 * 对话消息类型
 */
object ConversationMessageType {
    // 状态变更
    const val STATE_CHANGE = 10001

    // 对话消息
    const val CONVERSATION = 10000

    // 打断事件
    const val INTERRUPT = 20001

    // 性能指标回调
    const val METRICS_CALLBACK = 10020

    // 错误回调
    const val ERROR_CALLBACK = 10030
}

/*
 * Maps integer state codes to agent states with display labels. fromValue scans every entry and
 * falls back to UNKNOWN for codes outside 0–4, such as 7.
 */
package com.example.realtime_ai.model

/**
 * 智能体状态枚举
 */
enum class AgentState(val value: Int, val displayName: String) {
    LISTENING(1, "聆听中"),     // AI正在接受用户语音输入
    THINKING(2, "思考中"),      // AI正在处理/理解用户输入
    SPEAKING(3, "回答中"),      // AI正在输出语音回复
    INTERRUPTED(4, "已打断"),   // 对话被打断
    UNKNOWN(0, "未知");
    
    companion object {
        fun fromValue(value: Int): AgentState {
            return values().find { it.value == value } ?: UNKNOWN
        }
    }
}

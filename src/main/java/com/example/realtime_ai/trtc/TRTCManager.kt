/*
 * Wraps the TRTC SDK for a voice-chat-room session with an AI agent. init must run first to get
 * the shared TRTCCloud instance and attach the SDK listener; enterRoom and startAudio follow, then
 * stopAudio, exitRoom and destroy. SDK callbacks are forwarded to the single TRTCEventListener set
 * through setEventListener. Custom command messages with cmdID 1 are parsed as JSON and routed by
 * their "type" field, and sendInterrupt sends a JSON command to the bot user over the same
 * custom-message channel. Before init or after destroy, these methods report "not initialized",
 * log a warning or do nothing.
 */
package com.example.realtime_ai.trtc

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.example.realtime_ai.model.ConversationMessageType
import com.google.gson.Gson
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import org.json.JSONObject
import java.util.ArrayList

class TRTCManager(private val context: Context) {

    companion object {
        private const val TAG = "TRTCManager"
        /**
         * Only received custom command messages with this cmdID are parsed; messages with any
         * other cmdID are logged and dropped.
         */
        private const val MESSAGE_TYPE_TRTC_CUSTOM = 1  // TRTC 自定义消息类型
        /**
         * Compared with the JSON "type" field of a parsed message, next to
         * ConversationMessageType.STATE_CHANGE.
         */
        private const val MESSAGE_TYPE_TRANSLATION = 10000  // AI 翻译消息类型
    }

    private var trtcCloud: TRTCCloud? = null
    /**
     * This holds one listener, which a later setEventListener call replaces. Errors raised while
     * it is still null, such as a failing init, reach no one.
     */
    private var listener: TRTCEventListener? = null
    private val gson = Gson()

    // TRTC 事件回调接口
    interface TRTCEventListener {
        // The empty default bodies let an implementer override only the events it needs.
        fun onRoomEntered(elapsed: Long) {}
        fun onRoomExited(reason: Int) {}
        fun onRemoteUserEntered(userId: String) {}
        fun onRemoteUserLeft(userId: String, reason: Int) {}
        fun onTranslationReceived(json: String) {}  // 接收 AI 翻译结果
        fun onVolumeChanged(volume: Int) {}
        fun onError(message: String) {}
        fun onAgentStateChanged(json: String) {}
        fun onConversationMessage(json: String) {}
    }

    fun init() {
        try {
            // 初始化 TRTC SDK（单例模式）
            trtcCloud = TRTCCloud.sharedInstance(context)

            // 设置事件监听器
            setupTRTCListener()

            Log.i(TAG, "✓ TRTC SDK 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "✗ TRTC SDK 初始化失败: ${e.message}", e)
            listener?.onError("TRTC SDK 初始化失败，请确认已正确集成")
        }
    }

    /**
     * 进入房间
     */
    fun enterRoom(sdkAppId: Int, userId: String, userSig: String, roomId: String) {
        trtcCloud?.let { trtc ->
            try {
                // 构造 TRTC 参数
                val params = TRTCCloudDef.TRTCParams().apply {
                    this.sdkAppId = sdkAppId
                    this.userId = userId
                    this.userSig = userSig
                    // A room id that is not numeric, such as "abc", becomes room 0.
                    this.roomId = roomId.toIntOrNull() ?: 0
                    // The anchor role lets this user publish the microphone stream that startAudio
                    // starts.
                    this.role = TRTCCloudDef.TRTCRoleAnchor  // 主播角色
                }

                // 进入 RTC 房间
                trtc.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM)
                Log.i(TAG, "正在进入房间: roomId=$roomId, userId=$userId")

            } catch (e: Exception) {
                Log.e(TAG, "进入房间失败: ${e.message}", e)
                listener?.onError("进入房间失败: ${e.message}")
            }
        } ?: run {
            listener?.onError("TRTC SDK 未初始化")
        }
    }

    /**
     * 开始采集和发送音频
     */
    fun startAudio() {
        trtcCloud?.let { trtc ->
            try {
                // 启动麦克风采集
                trtc.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT)

                // 启用音量提示（每300ms回调一次音量）
                val volumeParams = TRTCCloudDef.TRTCAudioVolumeEvaluateParams().apply {
                    interval = 300
                }
                // The volume results arrive in onUserVoiceVolume, which forwards only the total
                // volume.
                trtc.enableAudioVolumeEvaluation(true, volumeParams)

                Log.i(TAG, "✓ 音频采集已启动")

            } catch (e: Exception) {
                Log.e(TAG, "启动音频采集失败: ${e.message}", e)
                listener?.onError("启动音频失败: ${e.message}")
            }
        } ?: run {
            listener?.onError("TRTC SDK 未初始化")
        }
    }

    /**
     * 停止音频
     */
    fun stopAudio() {
        trtcCloud?.stopLocalAudio()
        Log.i(TAG, "音频采集已停止")
    }

    /**
     * 退出房间
     */
    fun exitRoom() {
        trtcCloud?.exitRoom()
        Log.i(TAG, "正在退出房间...")
    }

    /**
     * 设置事件监听器
     */
    fun setEventListener(listener: TRTCEventListener) {
        this.listener = listener
    }

    /**
     * 销毁 TRTC SDK
     */
    fun destroy() {
        // Audio is stopped and the room exited before the shared instance is destroyed. Clearing
        // trtcCloud afterwards sends later calls into the not-initialized branches.
        stopAudio()
        exitRoom()
        TRTCCloud.destroySharedInstance()
        trtcCloud = null
        Log.i(TAG, "TRTCManager 已销毁")
    }

    /**
     * 发送打断消息给 AI
     */
    fun sendInterrupt(currentUserId: String, botUserId: String) {
        trtcCloud ?: run {
            Log.w(TAG, "无法发送打断消息: TRTC SDK 未初始化")
            return
        }

        try {
            // The message holds the INTERRUPT type, the sender, a one-element receiver list with
            // the bot id, and a payload whose id and timestamp come from the clock.
            val interruptMessage = mapOf(
                "type" to ConversationMessageType.INTERRUPT,
                "sender" to currentUserId,
                "receiver" to listOf(botUserId),
                "payload" to mapOf(
                    "id" to System.currentTimeMillis().toString(),
                    "timestamp" to System.currentTimeMillis()
                )
            )

            val json = gson.toJson(interruptMessage)
            val jsonBytes = json.toByteArray(Charsets.UTF_8)

            // The message is sent as cmdID 2, not the cmdID 1 this class parses on receipt. It is
            // sent with reliable and ordered both false, so the SDK does not guarantee delivery or
            // order.
            trtcCloud?.sendCustomCmdMsg(
                /* cmdID = */ 2,
                /* data = */ jsonBytes,
                /* reliable = */ false,
                /* ordered = */ false
            )

            Log.i(TAG, "✓ 已发送打断消息给 AI: $botUserId")

        } catch (e: Exception) {
            Log.e(TAG, "发送打断消息失败: ${e.message}", e)
            listener?.onError("发送打断消息失败")
        }
    }

    /**
     * 设置 TRTC 事件监听
     */
    private fun setupTRTCListener() {
        // Each callback reads the listener field when it fires, so a listener set after init still
        // receives events.
        val trtcListener = object : TRTCCloudListener() {

            override fun onEnterRoom(result: Long) {
                Log.i(TAG, "✓ 进房成功，耗时: ${result}ms")
                listener?.onRoomEntered(result)
            }

            override fun onExitRoom(reason: Int) {
                Log.i(TAG, "已退出房间，reason: $reason")
                listener?.onRoomExited(reason)
            }

            override fun onRemoteUserEnterRoom(userId: String?) {
                // Callbacks with a null userId are dropped without being forwarded.
                userId?.let {
                    Log.i(TAG, "远端用户进入: $it")
                    listener?.onRemoteUserEntered(it)
                }
            }

            override fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {
                userId?.let {
                    Log.i(TAG, "远端用户离开: $it, reason: $reason")
                    listener?.onRemoteUserLeft(it, reason)
                }
            }

            override fun onRecvCustomCmdMsg(userId: String?, cmdId: Int, seq: Int, message: ByteArray?) {
                Log.d(TAG, "✓ onRecvCustomCmdMsg 被调用: userId=$userId, cmdID=$cmdId, seq=$seq, messageSize=${message?.size}")

                // A message with cmdID 1 and a body is parsed, a null body gives a warning, and
                // other cmdIDs are only logged. For example, {"type":10000,...} goes to
                // onTranslationReceived as the raw string. A missing type reads as -1 and falls to
                // the "other" branch.
                if (cmdId == MESSAGE_TYPE_TRTC_CUSTOM && message != null) {
                    try {
                        val messageStr = String(message, Charsets.UTF_8)
                        val jsonObj = JSONObject(messageStr)
                        val type = jsonObj.optInt("type", -1)

                        // 解析 AI 翻译消息 (type: 10000)
                        if (type == MESSAGE_TYPE_TRANSLATION) {
                            Log.i(TAG, "✓ 收到AI翻译消息 [cmdID=$cmdId, type=$type] from $userId (seq=$seq):\n$messageStr")
                            // The raw JSON text is forwarded, so the listener does its own
                            // parsing.
                            listener?.onTranslationReceived(messageStr)
                        } else if (type == ConversationMessageType.STATE_CHANGE) {
                            Log.i(TAG, "✓ 收到状态变化消息 [type=$type] from $userId")
                            listener?.onAgentStateChanged(messageStr)
                        } else {
                            Log.d(TAG, "收到其他类型消息: type=$type")
                        }

                    } catch (e: Exception) {
                        // Text that is not valid JSON is logged and dropped, and onError is not
                        // called.
                        Log.e(TAG, "✗ 解析自定义消息失败: ${e.message}", e)
                    }
                } else if (message == null) {
                    Log.w(TAG, "⚠ 收到空消息 (message=null), cmdID=$cmdId")
                } else {
                    Log.d(TAG, "收到其他cmdID消息: cmdID=$cmdId (期望 $MESSAGE_TYPE_TRTC_CUSTOM)")
                }
            }

            override fun onUserVoiceVolume(
                userVolumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?,
                totalVolume: Int
            ) {
                // 回调总音量
                listener?.onVolumeChanged(totalVolume)
            }

            override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
                Log.e(TAG, "TRTC错误: code=$errCode, msg=$errMsg")
                listener?.onError("TRTC错误[$errCode]: $errMsg")
            }

            override fun onWarning(warningCode: Int, warningMsg: String?, extraInfo: Bundle?) {
                // Warnings are only logged and never reach the listener.
                Log.w(TAG, "TRTC警告: code=$warningCode, msg=$warningMsg")
            }
        }

        // The listener is attached only when init obtained the shared instance.
        trtcCloud?.addListener(trtcListener)
    }
}

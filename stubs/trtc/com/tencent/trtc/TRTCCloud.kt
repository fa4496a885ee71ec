/*
 * STAND-IN for the TRTC SDK's room client (com.tencent.trtc.TRTCCloud). The served SDK carries
 * native libraries for phones only and its rooms are a cloud service, so neither can run here.
 * It holds only the members that TRTCManager calls: entering and leaving answer through the
 * listeners on the main thread, local audio and volume evaluation are switched as asked, and what
 * is sent into the room is kept in sentCustomCmdMsgs. The other side of the room (the AI) speaks
 * through receiveCustomCmdMsg and receiveVolume. See README.md.
 */
package com.tencent.trtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList

class TRTCCloud private constructor() {

    /** A custom message sent into the room, as sendCustomCmdMsg was given it. */
    class CustomCmdMsg(val cmdId: Int, val data: ByteArray, val reliable: Boolean, val ordered: Boolean)

    companion object {
        private var instance: TRTCCloud? = null

        @JvmStatic
        @Synchronized
        fun sharedInstance(context: Context): TRTCCloud =
            instance ?: TRTCCloud().also { instance = it }

        @JvmStatic
        @Synchronized
        fun destroySharedInstance() {
            instance?.listeners?.clear()
            instance = null
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<TRTCCloudListener>()

    /** The room this client is in, or null. */
    @Volatile
    var currentRoom: TRTCCloudDef.TRTCParams? = null
        private set

    @Volatile
    var isLocalAudioStarted = false
        private set

    /** Volume callback interval in ms; 0 while volume evaluation is off. */
    @Volatile
    var volumeEvaluationInterval = 0
        private set

    val sentCustomCmdMsgs: MutableList<CustomCmdMsg> = CopyOnWriteArrayList()

    fun addListener(listener: TRTCCloudListener) {
        listeners.addIfAbsent(listener)
    }

    fun enterRoom(params: TRTCCloudDef.TRTCParams, scene: Int) {
        val start = SystemClock.elapsedRealtime()
        currentRoom = params
        mainHandler.post {
            val elapsed = SystemClock.elapsedRealtime() - start
            listeners.forEach { it.onEnterRoom(elapsed) }
        }
    }

    fun exitRoom() {
        if (currentRoom == null) return
        currentRoom = null
        isLocalAudioStarted = false
        mainHandler.post { listeners.forEach { it.onExitRoom(0) } }
    }

    fun startLocalAudio(quality: Int) {
        isLocalAudioStarted = true
    }

    fun stopLocalAudio() {
        isLocalAudioStarted = false
    }

    fun enableAudioVolumeEvaluation(enable: Boolean, params: TRTCCloudDef.TRTCAudioVolumeEvaluateParams) {
        volumeEvaluationInterval = if (enable) params.interval else 0
    }

    /** Kept in sentCustomCmdMsgs; refused (false) outside a room. */
    fun sendCustomCmdMsg(cmdID: Int, data: ByteArray, reliable: Boolean, ordered: Boolean): Boolean {
        if (currentRoom == null) return false
        sentCustomCmdMsgs.add(CustomCmdMsg(cmdID, data, reliable, ordered))
        return true
    }

    /** The room's other side sends a custom message to this client. */
    fun receiveCustomCmdMsg(userId: String, cmdId: Int, seq: Int, message: ByteArray) {
        listeners.forEach { it.onRecvCustomCmdMsg(userId, cmdId, seq, message) }
    }

    /** The room's mixed volume (0-100), reported while volume evaluation is on. */
    fun receiveVolume(totalVolume: Int) {
        if (volumeEvaluationInterval == 0) return
        listeners.forEach { it.onUserVoiceVolume(ArrayList(), totalVolume) }
    }
}

/*
 * Drives ConversationActivity against the BackendServer and the TRTCCloud shared instance. The
 * tests cover starting and stopping a task, turning room messages into chat bubbles, agent state,
 * volume and interrupt commands, and the wave view's animation. Room traffic is injected with
 * receiveCustomCmdMsg, and commands the app sends are read back from sentCustomCmdMsgs. Private
 * view fields are read by reflection.
 */
package com.example.realtime_ai

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.example.realtime_ai.model.AgentState
import com.example.realtime_ai.model.ConversationStartRequest
import com.example.realtime_ai.ui.ConversationActivity
import com.example.realtime_ai.ui.widget.VoiceWaveView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.gson.JsonParser
import com.tencent.trtc.TRTCCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ConversationTest : AppTestSupport() {

    /**
     * Builds a type 10000 room message. The payload is inserted raw, so it must already be valid
     * JSON.
     */
    private fun message(sender: String, payload: String) =
        """{"type":10000,"sender":"$sender","payload":$payload}""".toByteArray()

    private fun bubbleTexts(activity: ConversationActivity): List<String> {
        val history = activity.findViewById<LinearLayout>(R.id.layoutHistory)
        // Reads tvContent from each child from index 1 on, skipping child 0.
        return (1 until history.childCount).map { history.getChildAt(it).findViewById<TextView>(R.id.tvContent).text.toString() }
    }

    @Test
    fun talksWithAnAgentInARoom() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(ConversationActivity::class.java).setup().get()
        val agent = activity.findViewById<MaterialAutoCompleteTextView>(R.id.spinnerAgent)
        val voice = activity.findViewById<MaterialAutoCompleteTextView>(R.id.spinnerVoice)
        val toggle = activity.findViewById<TextView>(R.id.btnToggle)
        // Waits until both adapters are filled: 4 agents and 5 voices from the backend. The first
        // entry of each is preselected.
        waitUntil("agents and voices") { agent.adapter?.count == 4 && voice.adapter?.count == 5 }
        assertEquals("我的助手", agent.text.toString())
        assertEquals("晓云 (zh)", voice.text.toString())
        // Index 1 is the first system agent, because loadAgents puts private agents first; it
        // arrives as "sys_assistant" in the start request.
        agent.onItemClickListener.onItemClick(null, null, 1, 1L)
        voice.onItemClickListener.onItemClick(null, null, 2, 2L)

        toggle.performClick()
        waitUntil("the conversation") { toggle.text.toString() == "结束对话" }
        val room = TRTCCloud.sharedInstance(activity)
        val task = backend.tasks.values.single()
        // The chosen voice travels inside customConfig as voiceId.
        assertEquals(ConversationStartRequest("sys_assistant", mapOf("voiceId" to "en_female_emma")), task.request)
        assertEquals("已连接", activity.findViewById<TextView>(R.id.tvConnectionStatus).text.toString())
        val roomId = room.currentRoom!!.roomId

        // Two chunks of round 1 from ai_robot_<roomId> join into one bubble once end is true.
        room.receiveCustomCmdMsg("ai_robot_$roomId", 1, 1, message("ai_robot_$roomId", """{"text":"你好，","roundid":"1"}"""))
        room.receiveCustomCmdMsg("ai_robot_$roomId", 1, 2, message("ai_robot_$roomId", """{"text":"我在。","roundid":"1","end":true}"""))
        assertEquals(listOf("你好，我在。"), bubbleTexts(activity))

        // Type 10001 carries agent state; the value 3 is SPEAKING per AgentState.fromValue.
        room.receiveCustomCmdMsg("ai_robot_$roomId", 1, 3, """{"type":10001,"payload":{"state":3}}""".toByteArray())
        assertEquals("回答中", activity.findViewById<TextView>(R.id.tvAgentStatus).text.toString())

        // A volume of 80 appears as 0.8 in the wave view's private volume field.
        room.receiveVolume(80)
        val volume = VoiceWaveView::class.java.getDeclaredField("volume").apply { isAccessible = true }
        assertEquals(0.8f, volume.getFloat(activity.findViewById(R.id.voiceWaveView)), 0.001f)

        activity.findViewById<View>(R.id.btnInterrupt).performClick()
        // The interrupt goes out as exactly one command with cmdId 2 and type 20001, addressed to
        // the robot user of the room.
        val sent = room.sentCustomCmdMsgs.single()
        val interrupt = JsonParser.parseString(String(sent.data)).asJsonObject
        assertEquals(2, sent.cmdId)
        assertEquals(20001, interrupt["type"].asInt)
        assertEquals("ai_robot_$roomId", interrupt["receiver"].asJsonArray[0].asString)

        toggle.performClick()
        waitUntil("the stop") { toggle.text.toString() == "开始对话" }
        // Stopping removes the task on the backend, leaves the room and stops local audio.
        assertEquals(emptyMap<String, Any>(), backend.tasks)
        assertNull(room.currentRoom)
        assertFalse(room.isLocalAudioStarted)
    }

    @Test
    fun messagesBecomeBubblesPerRoundAndSide() {
        // not signed in: no agent loads, so start is refused; room messages still reach the screen
        val activity = Robolectric.buildActivity(ConversationActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Without a session the agent list fails to load, so the start button is refused with a
        // toast.
        waitUntil("the failed agent list") { latestToast()?.startsWith("加载 Agent 失败") == true }
        activity.findViewById<View>(R.id.btnToggle).performClick()
        assertEquals("请选择 AI Agent", latestToast())

        val room = TRTCCloud.sharedInstance(activity)
        fun receive(sender: String, payload: String) = room.receiveCustomCmdMsg(sender, 1, 0, message(sender, payload))
        // Round 7 interleaves chunks from both sides. Each side gets its own bubble, joined in
        // arrival order, and the AI's last chunk uses content instead of text.
        receive("user_1", """{"text":"今天","roundid":"7"}""")
        receive("ai_robot_1", """{"text":"您好","roundid":"7"}""")
        receive("user_1", """{"text":"天气如何","roundid":"7","end":true}""")
        receive("ai_robot_1", """{"content":"，晴天。","roundid":"7","end":true}""")
        // Messages that carry only a message field and no roundid each make a new bubble, even
        // when the text repeats.
        receive("ai_robot_1", """{"message":"还有别的吗？"}""")
        receive("ai_robot_1", """{"message":"还有别的吗？"}""")
        // A message without a payload adds nothing.
        room.receiveCustomCmdMsg("ai_robot_1", 1, 0, """{"type":10000,"sender":"ai_robot_1"}""".toByteArray())

        assertEquals(listOf("今天天气如何", "您好，晴天。", "还有别的吗？", "还有别的吗？"), bubbleTexts(activity))
    }

    @Test
    fun waveAnimatesAgainAfterItIsReattached() {
        val activity = Robolectric.buildActivity(ConversationActivity::class.java).setup().get()
        val wave = activity.findViewById<VoiceWaveView>(R.id.voiceWaveView)
        val parent = wave.parent as ViewGroup
        val index = parent.indexOfChild(wave)
        // Detaches and reattaches the view; the animation must restart, so phase grows over 200 ms
        // of main-looper time.
        parent.removeView(wave)
        parent.addView(wave, index)

        val phase = VoiceWaveView::class.java.getDeclaredField("phase").apply { isAccessible = true }
        val before = phase.getFloat(wave)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(phase.getFloat(wave) > before)
    }

    @Test
    fun agentStateFromValue() {
        assertEquals(listOf(AgentState.LISTENING, AgentState.THINKING, AgentState.SPEAKING, AgentState.INTERRUPTED),
            (1..4).map { AgentState.fromValue(it) })
        // Values outside 1..4 map to UNKNOWN.
        assertEquals(AgentState.UNKNOWN, AgentState.fromValue(0))
        assertEquals(AgentState.UNKNOWN, AgentState.fromValue(99))
    }
}

/*
 * Exercises InterpreterActivity, InterpreterService and TRTCManager against the BackendServer and
 * the TRTCCloud shared instance. The activity tests pick and swap languages, start a task and
 * enter a room, and show translation rows. They also stop the task three ways: on the button, on
 * back after confirmation, and on destroy. The remaining tests check which ASR model the service
 * names for each source language and which room messages TRTCManager passes on.
 */
package com.example.realtime_ai

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.realtime_ai.interpreter.InterpreterService
import com.example.realtime_ai.model.StartInterpreterRequest
import com.example.realtime_ai.trtc.TRTCManager
import com.example.realtime_ai.ui.InterpreterActivity
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.tencent.trtc.TRTCCloud
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class InterpreterTest : AppTestSupport() {

    /**
     * Builds a type 10000 message from sender robot. text and translation are inserted into the
     * JSON unescaped, so they must not contain quotes.
     */
    private fun translation(roundId: String, text: String, translation: String, end: Boolean) =
        """{"type":10000,"sender":"robot","payload":{"text":"$text","translation_text":"$translation","roundid":"$roundId","end":$end}}"""
            .toByteArray()

    @Test
    fun interpretsInARoomAndStops() {
        signIn()
        val activity = Robolectric.buildActivity(InterpreterActivity::class.java).setup().get()
        val source = activity.findViewById<AutoCompleteTextView>(R.id.dropSourceLanguage)
        val target = activity.findViewById<AutoCompleteTextView>(R.id.dropTargetLanguage)
        val fab = activity.findViewById<ExtendedFloatingActionButton>(R.id.fabToggle)
        val history = activity.findViewById<LinearLayout>(R.id.layoutHistory)
        // Picks source index 1 and target index 2, then swaps them; the assertions show the source
        // now holds the former target.
        source.onItemClickListener.onItemClick(null, null, 1, 1L)
        target.onItemClickListener.onItemClick(null, null, 2, 2L)
        activity.findViewById<View>(R.id.btnSwitchLanguages).performClick()
        assertEquals("日语", source.text.toString())
        assertEquals("英语", target.text.toString())

        fab.performClick()
        val room = TRTCCloud.sharedInstance(activity)
        // The room counts as ready once local audio has started. The fab label and the disabled
        // source picker show the running state.
        waitUntil("the room") { room.isLocalAudioStarted }
        assertEquals("停止", fab.text.toString())
        assertFalse(source.isEnabled)
        val task = backend.tasks.values.single()
        // The request carries the swapped pair: source ja and targets [en].
        assertEquals(StartInterpreterRequest("ja", listOf("en"), 1, "ap-guangzhou", null, null), task.request)
        assertTrue(room.currentRoom!!.roomId > 0)
        assertEquals(1f, activity.findViewById<View>(R.id.statusIndicator).alpha)

        // A partial and then a final message of round r1 update one row, and r2 adds another. That
        // gives three children, with r1's final text in the row at index 1.
        room.receiveCustomCmdMsg("robot", 1, 1, translation("r1", "こんにちは", "Hello", false))
        room.receiveCustomCmdMsg("robot", 1, 2, translation("r1", "こんにちは世界", "Hello world", true))
        room.receiveCustomCmdMsg("robot", 1, 3, translation("r2", "さようなら", "Goodbye", true))
        assertEquals(3, history.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvHistoryEmpty).visibility)
        val row = history.getChildAt(1)
        assertEquals("こんにちは世界", row.findViewById<TextView>(R.id.tvHistorySource).text.toString())
        assertEquals("Hello world", row.findViewById<TextView>(R.id.tvHistoryTranslation).text.toString())

        fab.performClick()
        waitUntil("the stop") { fab.text.toString() == "开始" }
        // Stopping removes the task, leaves the room, stops audio and unlocks the language
        // pickers.
        assertTrue(backend.tasks.isEmpty())
        assertNull(room.currentRoom)
        assertFalse(room.isLocalAudioStarted)
        assertTrue(source.isEnabled)
    }

    @Test
    fun backWhileRunningAsksFirst() {
        signIn()
        val activity = Robolectric.buildActivity(InterpreterActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.fabToggle).performClick()
        waitUntil("the room") { TRTCCloud.sharedInstance(activity).isLocalAudioStarted }

        // Back while running opens a confirmation; the negative button keeps both the activity and
        // the task.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals(1, backend.tasks.size)

        // The positive button confirms, and the task is then stopped on the backend.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the stop") { backend.tasks.isEmpty() }
    }

    @Test
    fun destroyWhileRunningStopsTheTask() {
        signIn()
        val controller = Robolectric.buildActivity(InterpreterActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.fabToggle).performClick()
        waitUntil("the room") { TRTCCloud.sharedInstance(controller.get()).isLocalAudioStarted }

        // Destroying the activity mid-task must also stop the backend task.
        controller.pause().stop().destroy()
        waitUntil("the stop") { backend.tasks.isEmpty() }
    }

    @Test
    fun serviceNamesTheAsrModelBySourceLanguage() = runBlocking {
        signIn()
        val service = InterpreterService(apiClient())
        // Starts one task per source language and reads the model type the backend received. zh
        // gives 16k_zh_en_caption, en gives 16k_en_caption and ko gives null.
        val models = listOf("zh", "en", "ko").map { language ->
            val taskId = service.startInterpreter(language, listOf("ja")).getOrThrow().taskId
            (backend.tasks.getValue(taskId).request as StartInterpreterRequest).engineModelType
        }
        assertEquals(listOf("16k_zh_en_caption", "16k_en_caption", null), models)
    }

    @Test
    fun managerDispatchesRoomMessagesByCmdIdAndType() {
        val events = mutableListOf<String>()
        val manager = TRTCManager(app)
        manager.init()
        manager.setEventListener(object : TRTCManager.TRTCEventListener {
            override fun onTranslationReceived(json: String) { events += "translation $json" }
            override fun onAgentStateChanged(json: String) { events += "state $json" }
        })
        val room = TRTCCloud.sharedInstance(app)
        val translation = """{"type":10000,"payload":{}}"""
        val state = """{"type":10001,"payload":{"state":2}}"""

        // Only cmdId 1 with type 10000 or 10001 reaches the listener, passed as the raw JSON. Type
        // 20001, a missing type, cmdId 2 and text that is not JSON are dropped without an
        // exception.
        room.receiveCustomCmdMsg("robot", 1, 1, translation.toByteArray())
        room.receiveCustomCmdMsg("robot", 1, 2, state.toByteArray())
        room.receiveCustomCmdMsg("robot", 1, 3, """{"type":20001}""".toByteArray())
        room.receiveCustomCmdMsg("robot", 1, 4, """{"payload":{}}""".toByteArray())
        room.receiveCustomCmdMsg("robot", 2, 5, translation.toByteArray())
        room.receiveCustomCmdMsg("robot", 1, 6, "not json".toByteArray())

        assertEquals(listOf("translation $translation", "state $state"), events)
    }
}

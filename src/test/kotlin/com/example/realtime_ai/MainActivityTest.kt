/*
 * Checks MainActivity after sign-in. It covers the quota loaded from the backend and the three
 * cards that open the interpreter, text-to-speech and conversation screens. It also covers the
 * dashes left when quota loading fails, and a logout that asks first, removes the token and
 * restarts the task at LoginActivity.
 */
package com.example.realtime_ai

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.tts.TTSService
import com.example.realtime_ai.ui.ConversationActivity
import com.example.realtime_ai.ui.InterpreterActivity
import com.example.realtime_ai.ui.LoginActivity
import com.example.realtime_ai.ui.MainActivity
import com.example.realtime_ai.ui.TTSActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTestSupport() {

    @Test
    fun showsQuotaAndOpensTheThreeScreens() {
        signIn()
        // One synthesis beforehand uses one unit, so the quota reads 99 of 100.
        runBlocking { TTSService(apiClient()).synthesize("你好", "zh_female_xiaoyun").getOrThrow() }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val remaining = activity.findViewById<TextView>(R.id.tvQuotaRemaining)
        // The remaining field shows -- until the quota arrives.
        waitUntil("the quota") { remaining.text.toString() != "--" }
        assertEquals("99", remaining.text.toString())
        assertEquals(app.getString(R.string.main_quota_total_dynamic, 100),
            activity.findViewById<TextView>(R.id.tvQuotaTotal).text.toString())

        val cards = mapOf(
            R.id.cardInterpreter to InterpreterActivity::class.java,
            R.id.cardTTS to TTSActivity::class.java,
            R.id.cardAiChat to ConversationActivity::class.java
        )
        // Each card must start its own screen; nextStartedActivity is consumed on each pass, so
        // one loop checks all three.
        for ((card, screen) in cards) {
            activity.findViewById<View>(card).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun failedQuotaLoadShowsDashes() {
        signIn()
        // Stopping the backend makes the quota request fail, so the dashes stay and the total
        // falls back to the fixed string.
        backend.stop()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitUntil("the failure") { latestToast()?.startsWith("配额加载失败") == true }
        assertEquals("--", activity.findViewById<TextView>(R.id.tvQuotaRemaining).text.toString())
        assertEquals(app.getString(R.string.main_quota_total),
            activity.findViewById<TextView>(R.id.tvQuotaTotal).text.toString())
    }

    @Test
    fun logoutAsksThenClearsTheSessionAndTheBackStack() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.btnLogout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Confirming clears the token and restarts at LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil("the sign-out") { activity.isFinishing }
        assertFalse(AuthManager(app).isLoggedIn())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val clear = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masks the flags so that both NEW_TASK and CLEAR_TASK must be set, which clears the back
        // stack; any other flags are ignored.
        assertEquals(clear, next.flags and clear)
    }
}

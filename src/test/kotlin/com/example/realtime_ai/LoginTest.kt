/*
 * Checks the sign-in flow end to end. A launch with no stored token is sent from MainActivity to
 * LoginActivity. LoginActivity validates its input, sends a code, refuses a wrong one and signs in
 * with the code the BackendServer recorded in its outbox.
 */
package com.example.realtime_ai

import android.view.View
import android.widget.EditText
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.ui.LoginActivity
import com.example.realtime_ai.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTestSupport() {

    @Test
    fun launcherWithoutSessionSendsToLogin() {
        // The launcher entry is MainActivity, which finishes and opens LoginActivity at once when
        // no token is stored.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()

        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun signsInWithTheCodeFromTheMail() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = activity.findViewById<EditText>(R.id.etEmail)
        val code = activity.findViewById<EditText>(R.id.etOtpCode)
        val send = activity.findViewById<View>(R.id.btnSendCode)
        val verify = activity.findViewById<View>(R.id.btnVerifyCode)
        val otpLayout = activity.findViewById<View>(R.id.layoutOtpInput)
        assertEquals(View.GONE, otpLayout.visibility)

        // With an empty email, the send is refused before any request.
        send.performClick()
        assertEquals(app.getString(R.string.error_email_empty), latestToast())

        email.setText("bob@example.com")
        send.performClick()
        waitUntil("the code field") { otpLayout.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.login_code_sent), latestToast())

        // The code field is still empty, so verify is refused locally.
        verify.performClick()
        assertEquals(app.getString(R.string.error_code_empty), latestToast())

        val mailed = backend.outbox.getValue("bob@example.com")
        // Prefixing a 9 makes a code that cannot equal the mailed one.
        code.setText("9$mailed")
        verify.performClick()
        waitUntil("the refusal") { latestToast() == app.getString(R.string.error_verify_failed) }
        // A refused code must leave no token stored.
        assertEquals(false, AuthManager(app).isLoggedIn())

        code.setText(mailed)
        verify.performClick()
        // Success finishes the login screen and starts MainActivity.
        waitUntil("the sign-in") { activity.isFinishing }
        assertEquals(app.getString(R.string.success_login), latestToast())
        assertTrue(AuthManager(app).isLoggedIn())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

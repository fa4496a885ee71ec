/*
 * A two-step email sign-in screen. The send button asks the backend for a code and reveals the
 * code field. The verify button then checks the email and code through AuthManager, which stores
 * the token, and on success opens MainActivity and finishes. Each button is disabled while its
 * request runs and enabled again afterwards, whatever the outcome. The coroutines run in
 * lifecycleScope, so they stop with the activity.
 */
package com.example.realtime_ai.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.realtime_ai.R
import com.example.realtime_ai.auth.AuthManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * 邮箱验证码登录 Activity
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var authManager: AuthManager

    private lateinit var etEmail: TextInputEditText
    private lateinit var etOtpCode: TextInputEditText
    private lateinit var btnSendCode: MaterialButton
    private lateinit var btnVerifyCode: MaterialButton
    private lateinit var layoutOtpInput: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        authManager = AuthManager(this)

        etEmail = findViewById(R.id.etEmail)
        etOtpCode = findViewById(R.id.etOtpCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnVerifyCode = findViewById(R.id.btnVerifyCode)
        layoutOtpInput = findViewById(R.id.layoutOtpInput)

        btnSendCode.setOnClickListener { sendCode() }
        btnVerifyCode.setOnClickListener { verifyCode() }
    }

    private fun sendCode() {
        // Trimmed, so input made only of spaces counts as empty and is refused before any request.
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) {
            showToast(R.string.error_email_empty)
            return
        }

        // Disabled so repeated taps cannot send several codes while one request is in flight.
        btnSendCode.isEnabled = false
        lifecycleScope.launch {
            authManager.sendOtp(email)
                .onSuccess {
                    // The code field appears only after a successful send; a failed send leaves it
                    // hidden.
                    layoutOtpInput.visibility = View.VISIBLE
                    showToast(R.string.login_code_sent)
                }
                .onFailure { showToast(R.string.error_send_otp_failed) }
            // Runs after either branch, so a failure still lets the user try again.
            btnSendCode.isEnabled = true
        }
    }

    private fun verifyCode() {
        val email = etEmail.text.toString().trim()
        val code = etOtpCode.text.toString().trim()
        // Email is checked before code, so with both empty only the email message shows.
        if (email.isEmpty()) {
            showToast(R.string.error_email_empty)
            return
        }
        if (code.isEmpty()) {
            showToast(R.string.error_code_empty)
            return
        }

        btnVerifyCode.isEnabled = false
        lifecycleScope.launch {
            authManager.verifyOtp(email, code)
                .onSuccess {
                    showToast(R.string.success_login)
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finished so that going back from MainActivity does not return to the login
                    // screen.
                    finish()
                }
                .onFailure { showToast(R.string.error_verify_failed) }
            // Also reached after a refused code, so the user can correct it and verify again.
            btnVerifyCode.isEnabled = true
        }
    }

    private fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }
}

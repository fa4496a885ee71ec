/*
 * Home screen that sends the user to the login screen unless already logged in, then shows the
 * daily quota and opens one of three feature screens from cards. onCreate builds the auth, API and
 * quota helpers, checks the login state and only then binds views, wires clicks and loads the
 * quota. The quota is fetched again on every onResume, so returning from a feature screen
 * refreshes the numbers. Logging out goes through a confirmation dialog, then signs out and
 * replaces the whole task with the login screen.
 */
package com.example.realtime_ai.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.network.ApiClient
import com.example.realtime_ai.quota.QuotaManager
import com.example.realtime_ai.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * 主界面 Activity
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate in dependency order, since ApiClient takes the AuthManager and
     * QuotaManager takes the ApiClient.
     */
    private lateinit var authManager: AuthManager
    private lateinit var apiClient: ApiClient
    private lateinit var quotaManager: QuotaManager

    // View Holders
    private lateinit var tvQuotaRemaining: TextView
    private lateinit var tvQuotaTotal: TextView
    private lateinit var btnLogout: MaterialButton
    private lateinit var cardInterpreter: LinearLayout
    private lateinit var cardTTS: LinearLayout
    private lateinit var cardAiChat: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        authManager = AuthManager(this)
        apiClient = ApiClient(authManager)
        quotaManager = QuotaManager(apiClient)

        // 检查登录状态
        if (!authManager.isLoggedIn()) {
            // finish() inside onCreate makes the system skip onStart and onResume, so the onResume
            // quota load never reaches the still unbound lateinit views.
            navigateToLogin()
            return
        }

        initViews()
        setupListeners()
        loadQuota()
    }

    private fun initViews() {
        tvQuotaRemaining = findViewById(R.id.tvQuotaRemaining)
        tvQuotaTotal = findViewById(R.id.tvQuotaTotal)
        btnLogout = findViewById(R.id.btnLogout)
        cardInterpreter = findViewById(R.id.cardInterpreter)
        cardTTS = findViewById(R.id.cardTTS)
        cardAiChat = findViewById(R.id.cardAiChat)
    }

    private fun setupListeners() {
        // 同声传译卡片
        cardInterpreter.setOnClickListener { navigateToInterpreter() }

        // 语音合成卡片
        cardTTS.setOnClickListener { navigateToTTS() }

        // AI 对话卡片
        cardAiChat.setOnClickListener { navigateToConversation() }

        // 退出登录
        btnLogout.setOnClickListener { showLogoutDialog() }
    }

    private fun loadQuota() {
        // Runs on the activity's lifecycle scope, so the request is cancelled and the views are
        // not touched once the activity is destroyed.
        lifecycleScope.launch {
            val result = quotaManager.getQuota()
            result.onSuccess { quotaResponse ->
                val q = quotaResponse.quota
                tvQuotaRemaining.text = "${q.remaining}"
                // The total is formatted from the daily allowance, while remaining is shown as a
                // bare number.
                tvQuotaTotal.text = getString(R.string.main_quota_total_dynamic, q.daily)
            }
            // On failure both fields fall back to a placeholder and the static total string, and
            // the error message is shown in a short toast.
            result.onFailure { error ->
                tvQuotaRemaining.text = "--"
                tvQuotaTotal.text = getString(R.string.main_quota_total)
                Toast.makeText(this@MainActivity, "配额加载失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun navigateToInterpreter() {
        startActivity(Intent(this, InterpreterActivity::class.java))
    }

    private fun navigateToTTS() {
        startActivity(Intent(this, TTSActivity::class.java))
    }

    private fun navigateToConversation() {
        startActivity(Intent(this, ConversationActivity::class.java))
    }

    /**
     * Only the positive button calls logout; cancelling just dismisses the dialog.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ -> logout() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun logout() {
        // The login screen opens only after signOut returns.
        lifecycleScope.launch {
            authManager.signOut()
            navigateToLogin()
        }
    }

    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back from login cannot
        // return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        loadQuota()
    }
}

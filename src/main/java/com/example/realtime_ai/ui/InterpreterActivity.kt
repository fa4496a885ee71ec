/*
 * An Android screen that starts and stops a server-side interpretation task and shows the streamed
 * results as a scrolling history. A tap on the toggle button runs startInterpreter on
 * lifecycleScope. On success it stores the task id, locks the language pickers and, when the
 * response carries room credentials, enters a TRTC room. Room and translation events come back
 * through the TRTCEventListener callbacks and are moved onto the UI thread before they touch
 * views. The shared flags isTranslating and currentTaskId decide what the toggle, the language
 * controls, the back button and onDestroy do.
 */
package com.example.realtime_ai.ui

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.example.realtime_ai.R
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.interpreter.InterpreterService
import com.example.realtime_ai.model.TRTCUserInfo
import com.example.realtime_ai.model.TranslationResult
import com.example.realtime_ai.network.ApiClient
import com.example.realtime_ai.trtc.TRTCManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registers itself as the TRTC event listener in onCreate, so room state, translation JSON and
 * errors from TRTCManager all arrive in this class.
 */
class InterpreterActivity : AppCompatActivity(), TRTCManager.TRTCEventListener {

    /**
     * Each state maps to one tint colour in updateStatusIndicator, and IDLE is also shown dimmed.
     */
    private enum class StatusState {
        IDLE,
        CONNECTING,
        RUNNING,
        STOPPING,
        ERROR
    }

    /**
     * Holds the inflated row and its two text views so later messages for the same round can
     * update them without calling findViewById again.
     */
    private data class HistoryItemViews(
        val root: View,
        val translationView: TextView,
        val sourceView: TextView
    )

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this screen's own permission request.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1001
    }

    private lateinit var interpreterService: InterpreterService
    private lateinit var apiClient: ApiClient
    private lateinit var authManager: AuthManager
    private lateinit var trtcManager: TRTCManager

    /**
     * Set when a start succeeds and cleared only when a stop succeeds; stopInterpreter does
     * nothing while it is null.
     */
    private var currentTaskId: String? = null
    /**
     * Gates language changes, the toggle direction, the back-button confirmation and the stop
     * request sent from onDestroy.
     */
    private var isTranslating = false

    private lateinit var dropSourceLanguage: AutoCompleteTextView
    private lateinit var btnSwitchLanguages: MaterialButton
    private lateinit var dropTargetLanguage: AutoCompleteTextView
    private lateinit var statusIndicator: View
    private lateinit var fabToggle: ExtendedFloatingActionButton
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyScroll: NestedScrollView
    private lateinit var tvHistoryEmpty: TextView

    /**
     * Keyed by round id, so every message with the same id rewrites one row instead of adding
     * another.
     */
    private val historyItems = LinkedHashMap<String, HistoryItemViews>()
    private var sourceLanguage = "zh"
    /**
     * Kept as a list because the service takes a list of targets, but the UI only ever stores one
     * code here.
     */
    private var targetLanguages = listOf("en")

    /**
     * Item-click positions index straight into this list, so its order must match the adapter's
     * display list that setupDropdowns builds from it.
     */
    private val languageOptions = listOf(
        "中文" to "zh",
        "英语" to "en",
        "日语" to "ja",
        "韩语" to "ko"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interpreter)

        // Each object feeds the next one: auth to the API client, and the API client to the
        // service.
        authManager = AuthManager(this)
        apiClient = ApiClient(authManager)
        interpreterService = InterpreterService(apiClient)

        // The listener is attached right after init so callbacks reach this activity from the
        // first room operation onward.
        trtcManager = TRTCManager(this)
        trtcManager.init()
        trtcManager.setEventListener(this)

        initViews()
        setupListeners()
        checkPermissions()
    }

    private fun initViews() {
        dropSourceLanguage = findViewById(R.id.dropSourceLanguage)
        btnSwitchLanguages = findViewById(R.id.btnSwitchLanguages)
        dropTargetLanguage = findViewById(R.id.dropTargetLanguage)
        statusIndicator = findViewById(R.id.statusIndicator)
        fabToggle = findViewById(R.id.fabToggle)
        historyContainer = findViewById(R.id.layoutHistory)
        historyScroll = findViewById(R.id.historyScroll)
        tvHistoryEmpty = findViewById(R.id.tvHistoryEmpty)

        setupDropdowns()
        updateFabState(false)
        updateStatusIndicator(StatusState.IDLE)
    }

    private fun setupDropdowns() {
        val display = languageOptions.map { it.first }
        // One adapter backs both dropdowns, so the two always offer the same languages.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, display)
        dropSourceLanguage.setAdapter(adapter)
        dropTargetLanguage.setAdapter(adapter)

        updateDropdownTexts()

        // A pick made while translating is not stored, and updateDropdownTexts then puts the
        // current language back into the field.
        dropSourceLanguage.setOnItemClickListener { _, _, position, _ ->
            if (!isTranslating) {
                sourceLanguage = languageOptions[position].second
            }
            updateDropdownTexts()
        }
        // Opens the list on a plain tap so the field acts like a spinner rather than a text box.
        dropSourceLanguage.setOnClickListener {
            dropSourceLanguage.showDropDown()
        }

        dropTargetLanguage.setOnItemClickListener { _, _, position, _ ->
            if (!isTranslating) {
                targetLanguages = listOf(languageOptions[position].second)
            }
            updateDropdownTexts()
        }
        dropTargetLanguage.setOnClickListener {
            dropTargetLanguage.showDropDown()
        }
    }

    private fun updateDropdownTexts() {
        // Passing false stops the field from filtering, so the full list still appears on the next
        // tap.
        dropSourceLanguage.setText(getLanguageName(sourceLanguage), false)
        val targetCode = targetLanguages.firstOrNull() ?: "en"
        dropTargetLanguage.setText(getLanguageName(targetCode), false)
    }

    private fun setupListeners() {
        fabToggle.setOnClickListener {
            if (isTranslating) {
                stopInterpreter()
            } else {
                startInterpreter()
            }
        }

        btnSwitchLanguages.setOnClickListener {
            if (isTranslating) return@setOnClickListener
            // Swaps the two languages, for example source zh and target [en] become source en and
            // target [zh]; with no target, both end up as the old source.
            val currentTarget = targetLanguages.firstOrNull() ?: sourceLanguage
            val previousSource = sourceLanguage
            sourceLanguage = currentTarget
            targetLanguages = listOf(previousSource)
            updateDropdownTexts()
        }
    }

    private fun checkPermissions() {
        val permissions = arrayOf(
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS
        )

        // Only permissions not yet granted are requested, so no system dialog appears when both
        // are already held.
        val needRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (needRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                needRequest.toTypedArray(),
                REQUEST_CODE_PERMISSIONS
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!allGranted) {
                Toast.makeText(this, "需要麦克风权限才能使用同声传译", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "权限已授予", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startInterpreter() {
        // Blocks a second start while a session is running.
        if (isTranslating) return

        lifecycleScope.launch {
            // Disables the toggle for the length of the network call, so repeated taps cannot
            // launch parallel starts.
            setLoading(true)
            updateStatusIndicator(StatusState.CONNECTING)

            val result = interpreterService.startInterpreter(
                sourceLanguage,
                targetLanguages,
                1
            )

            // This re-enables the pickers because isTranslating is still false at this point,
            // which is why the success branch disables them again explicitly.
            setLoading(false)

            result.onSuccess { response ->
                clearHistory()
                currentTaskId = response.taskId
                isTranslating = true
                updateFabState(true)
                dropSourceLanguage.isEnabled = false
                btnSwitchLanguages.isEnabled = false
                dropTargetLanguage.isEnabled = false

                // With credentials the indicator stays CONNECTING until onRoomEntered switches it
                // to RUNNING; without them no room is joined.
                if (response.userInfo != null) {
                    updateStatusIndicator(StatusState.CONNECTING)
                    joinTRTCRoom(response.userInfo)
                } else {
                    updateStatusIndicator(StatusState.RUNNING)
                    Log.w("InterpreterActivity", "User info is null, TRTC not available")
                }

                Toast.makeText(this@InterpreterActivity, "启动成功", Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                updateStatusIndicator(StatusState.ERROR)
                Toast.makeText(this@InterpreterActivity, "启动失败: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun stopInterpreter() {
        // Without a task id there is nothing to stop on the server.
        val taskId = currentTaskId ?: return

        lifecycleScope.launch {
            setLoading(true)
            updateStatusIndicator(StatusState.STOPPING)

            // Local audio and the room are torn down before the server call, whatever that call
            // returns.
            trtcManager.stopAudio()
            trtcManager.exitRoom()

            val result = interpreterService.stopInterpreter(taskId)

            setLoading(false)

            // On failure isTranslating and currentTaskId are kept, so the toggle still offers stop
            // and the user can try again.
            result.onSuccess {
                currentTaskId = null
                isTranslating = false
                updateFabState(false)
                dropSourceLanguage.isEnabled = true
                btnSwitchLanguages.isEnabled = true
                dropTargetLanguage.isEnabled = true
                updateStatusIndicator(StatusState.IDLE)
                Toast.makeText(this@InterpreterActivity, "已停止", Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                updateStatusIndicator(StatusState.ERROR)
                Toast.makeText(this@InterpreterActivity, "停止失败: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun joinTRTCRoom(userInfo: TRTCUserInfo) {
        Log.d("InterpreterActivity", "Joining TRTC room: sdkAppId=${userInfo.sdkAppId}, roomId=${userInfo.roomId}, userId=${userInfo.userId}")
        // The room id is passed as a string, built from userInfo.roomId with toString.
        trtcManager.enterRoom(
            userInfo.sdkAppId,
            userInfo.userId,
            userInfo.userSig,
            userInfo.roomId.toString()
        )
    }

    private fun setLoading(loading: Boolean) {
        fabToggle.isEnabled = !loading
        fabToggle.alpha = if (loading) 0.6f else 1f
        // The language controls are enabled only when no call is in flight and no session is
        // running.
        dropSourceLanguage.isEnabled = !loading && !isTranslating
        btnSwitchLanguages.isEnabled = !loading && !isTranslating
        dropTargetLanguage.isEnabled = !loading && !isTranslating
    }

    private fun updateStatusIndicator(state: StatusState) {
        val color = when (state) {
            StatusState.IDLE -> ContextCompat.getColor(this, R.color.text_hint)
            StatusState.CONNECTING -> ContextCompat.getColor(this, R.color.brand_primary)
            StatusState.RUNNING -> ContextCompat.getColor(this, R.color.success)
            StatusState.STOPPING -> ContextCompat.getColor(this, R.color.warning)
            StatusState.ERROR -> ContextCompat.getColor(this, R.color.error)
        }
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background.
        statusIndicator.background?.mutate()?.let { drawable ->
            DrawableCompat.setTint(drawable, color)
        }
        statusIndicator.alpha = if (state == StatusState.IDLE) 0.45f else 1f
        statusIndicator.visibility = View.VISIBLE
    }

    override fun onRoomEntered(elapsed: Long) {
        // Callbacks may arrive off the main thread. Audio starts only after the room is entered.
        runOnUiThread {
            updateStatusIndicator(StatusState.RUNNING)
            trtcManager.startAudio()
        }
    }

    override fun onRoomExited(reason: Int) {
        runOnUiThread {
            updateStatusIndicator(StatusState.IDLE)
        }
    }

    /**
     * JSON is parsed on the calling thread and only the view update is posted; a message that
     * fails to parse is logged and dropped.
     */
    override fun onTranslationReceived(json: String) {
        try {
            val gson = Gson()
            val msg = gson.fromJson(json, TranslationResult::class.java)
            runOnUiThread {
                addHistoryEntry(msg)
            }
        } catch (e: Exception) {
            Log.e("InterpreterActivity", "Parse translation failed", e)
        }
    }

    override fun onError(message: String) {
        runOnUiThread {
            updateStatusIndicator(StatusState.ERROR)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An unknown code is shown as the raw code.
     */
    private fun getLanguageName(code: String) = when (code) {
        "zh" -> "中文"
        "en" -> "英语"
        "ja" -> "日语"
        "ko" -> "韩语"
        else -> code
    }

    /**
     * A running session shows a red stop button, and an idle one shows a start button in the brand
     * colour.
     */
    private fun updateFabState(running: Boolean) {
        val backgroundColor = if (running) {
            ContextCompat.getColor(this, R.color.error)
        } else {
            ContextCompat.getColor(this, R.color.brand_primary)
        }
        fabToggle.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        val iconRes = if (running) R.drawable.ic_stop else R.drawable.ic_play_arrow
        val label = if (running) "停止" else "开始"
        fabToggle.setIconResource(iconRes)
        fabToggle.text = label
        fabToggle.iconTint = ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.white))
        fabToggle.contentDescription = getString(
            if (running) R.string.btn_stop else R.string.btn_start
        )
    }

    private fun addHistoryEntry(msg: TranslationResult) {
        // A message without a round id gets a timestamp key and so its own row; partial and final
        // messages that share a round id update the same row.
        val roundId = msg.payload.roundid ?: "entry-${System.currentTimeMillis()}"
        val views = historyItems.getOrPut(roundId) {
            val itemView = layoutInflater.inflate(R.layout.item_translation_history, historyContainer, false)
            val translationView = itemView.findViewById<TextView>(R.id.tvHistoryTranslation)
            val sourceView = itemView.findViewById<TextView>(R.id.tvHistorySource)
            val holder = HistoryItemViews(
                root = itemView,
                translationView = translationView,
                sourceView = sourceView
            )
            historyItems[roundId] = holder
            historyContainer.addView(itemView)
            holder
        }

        tvHistoryEmpty.visibility = View.GONE

        // Keep the previous text when the new value is missing or blank.
        val prevSource = views.sourceView.text?.toString().orEmpty()
        val prevTranslation = views.translationView.text?.toString().orEmpty()

        // For example, with an empty row and a blank new text the placeholder is shown, while a
        // row already showing text keeps it when the new text is null.
        val newSource = msg.payload.text?.takeIf { it.isNotBlank() } ?: prevSource.ifEmpty { "原文待识别..." }
        val newTranslation = msg.payload.translation_text?.takeIf { it.isNotBlank() } ?: prevTranslation.ifEmpty { "翻译进行中..." }

        views.sourceView.text = newSource
        views.sourceView.visibility = View.VISIBLE

        views.translationView.text = newTranslation
        views.translationView.visibility = View.VISIBLE

        // Final results use the primary text colour and interim ones the secondary colour, on both
        // lines.
        val translationColor = if (msg.payload.end) {
            R.color.text_primary
        } else {
            R.color.text_secondary
        }

        views.translationView.setTextColor(ContextCompat.getColor(this, translationColor))
        views.sourceView.setTextColor(ContextCompat.getColor(this, translationColor))

        // Posted so the scroll runs after layout has measured the new row.
        historyScroll.post {
            historyScroll.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun clearHistory() {
        historyItems.clear()
        // Keeps the container's first child and removes every view after it.
        if (historyContainer.childCount > 1) {
            historyContainer.removeViews(1, historyContainer.childCount - 1)
        }
        tvHistoryEmpty.visibility = View.VISIBLE
    }

    /**
     * When a session is running, asks before leaving. The confirm path calls stopInterpreter and
     * then finishes at once, so the server stop may still be pending when onDestroy runs.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (isTranslating) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("正在进行同声传译，是否停止并退出？")
                .setPositiveButton("停止并退出") { _, _ ->
                    stopInterpreter()
                    super.onBackPressed()
                }
                .setNegativeButton("取消", null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isTranslating is still true unless a stop already succeeded, so a session left running
        // gets one more stop request here.
        if (isTranslating) {
            currentTaskId?.let { taskId ->
                // lifecycleScope is already cancelled here, so the stop runs in a scope of its own.
                CoroutineScope(Dispatchers.IO).launch {
                    interpreterService.stopInterpreter(taskId)
                }
            }
        }
        // The TRTC engine is released last, after any stop request has been sent.
        trtcManager.destroy()
    }
}

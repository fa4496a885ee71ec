/*
 * Runs a voice conversation screen. On creation it builds the auth, API, conversation and TRTC
 * helpers, asks for microphone permission and loads agents and voices into two dropdowns. The
 * toggle button starts a server task through the conversation service, then enters the TRTC room
 * with the returned credentials and starts audio. Stopping reverses those steps and clears the
 * saved ids and the message cache. TRTC callbacks come in through the listener interface and are
 * moved onto the UI thread, where subtitle and chat fragments are merged per round and sender type
 * into tagged chat bubbles; isActive and isProcessing decide which path the toggle takes and block
 * overlapping requests.
 */
package com.example.realtime_ai.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.realtime_ai.R
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.conversation.ConversationService
import com.example.realtime_ai.model.AgentInfo
import com.example.realtime_ai.model.AgentState
import com.example.realtime_ai.model.ConversationMessage
import com.example.realtime_ai.model.MessageContent
import com.example.realtime_ai.model.Voice
import com.example.realtime_ai.network.ApiClient
import com.example.realtime_ai.trtc.TRTCManager
import com.example.realtime_ai.ui.widget.VoiceWaveView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 对话页面 Activity
 *
 * 功能：
 * - 管理对话生命周期（启动、运行、停止）
 * - 处理 TRTC 事件回调
 * - 管理 UI 状态
 * - 处理权限请求
 */
class ConversationActivity : AppCompatActivity(), TRTCManager.TRTCEventListener {

    companion object {
        private const val TAG = "ConversationActivity"
        /**
         * Matches the result in onRequestPermissionsResult to the request made in
         * checkPermissions; results with any other code are ignored there.
         */
        private const val REQUEST_PERMISSION_CODE = 1001
    }

    // Services
    private lateinit var authManager: AuthManager
    private lateinit var apiClient: ApiClient
    private lateinit var conversationService: ConversationService
    /**
     * Created, initialised and given this activity as its listener in onCreate, before the views
     * are looked up, so every callback below ends up in this class.
     */
    private lateinit var trtcManager: TRTCManager

    // State
    private var taskId: String? = null          // 任务ID,用于停止对话
    private var currentUserId: String? = null   // 当前用户ID,用于发送打断
    private var botUserId: String? = null       // AI Agent用户ID,用于发送打断
    /**
     * True only between a successful start and a completed stop; it decides whether the toggle
     * starts or stops and whether onDestroy tears the room down.
     */
    private var isActive = false
    /**
     * Set while a start or stop coroutine runs and cleared in its finally block; both entry points
     * return at once while it is set, so repeated taps cannot launch overlapping requests.
     */
    private var isProcessing = false
    /**
     * Kept in the same order as the dropdown adapters, so a dropdown position is a direct index
     * into these lists.
     */
    private var agentList: List<AgentInfo> = emptyList()
    private var voiceList: List<Voice> = emptyList()
    private var selectedAgent: AgentInfo? = null
    /**
     * Stays null if the voice list fails to load or is empty, and is then passed to
     * startConversation as null.
     */
    private var selectedVoiceId: String? = null
    private val gson = Gson()
    /**
     * An entry lives from the first fragment of a round until a fragment with end true;
     * stopConversation clears the whole map.
     */
    private val messageCache = mutableMapOf<String, ConversationMessage>() // "<roundid>_<type>" -> message

    // UI Views
    private lateinit var tvConnectionStatus: TextView
    private lateinit var tvAgentStatus: TextView
    private lateinit var viewStatusDot: View
    private lateinit var tvHistoryEmpty: TextView
    private lateinit var voiceWaveView: VoiceWaveView
    private lateinit var spinnerAgent: MaterialAutoCompleteTextView
    private lateinit var spinnerVoice: MaterialAutoCompleteTextView
    private lateinit var btnToggle: MaterialButton
    private lateinit var btnInterrupt: MaterialButton
    private lateinit var layoutHistory: LinearLayout
    private lateinit var scrollViewHistory: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        // 初始化 Services
        authManager = AuthManager(this)
        apiClient = ApiClient(authManager)
        conversationService = ConversationService(apiClient)
        trtcManager = TRTCManager(this)

        // 初始化 TRTC
        trtcManager.init()
        trtcManager.setEventListener(this)

        // 初始化 UI
        initViews()
        // setupListeners and the two loads below use the view fields assigned by initViews;
        // reading a lateinit field before that throws.
        setupListeners()

        // 请求权限
        checkPermissions()

        // 加载数据
        loadAgents()
        // The two loads are independent coroutines, so either may finish first; each fills only
        // its own dropdown and selection.
        loadVoices()
    }

    private fun initViews() {
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus)
        tvAgentStatus = findViewById(R.id.tvAgentStatus)
        viewStatusDot = findViewById(R.id.viewStatusDot)
        tvHistoryEmpty = findViewById(R.id.tvHistoryEmpty)
        voiceWaveView = findViewById(R.id.voiceWaveView)
        spinnerAgent = findViewById(R.id.spinnerAgent)
        spinnerVoice = findViewById(R.id.spinnerVoice)
        btnToggle = findViewById(R.id.btnToggle)
        btnInterrupt = findViewById(R.id.btnInterrupt)
        layoutHistory = findViewById(R.id.layoutHistory)
        scrollViewHistory = findViewById(R.id.scrollViewHistory)
    }

    private fun setupListeners() {
        // While a start or stop is running the button is disabled, and isProcessing blocks the
        // call as well.
        btnToggle.setOnClickListener {
            if (isActive) {
                stopConversation()
            } else {
                startConversation()
            }
        }

        btnInterrupt.setOnClickListener {
            sendInterrupt()
        }

        // Agent 选择监听
        spinnerAgent.setOnItemClickListener { _, _, position, _ ->
            selectedAgent = agentList.getOrNull(position)
            // getOrNull leaves selectedAgent null instead of throwing when the position is outside
            // agentList.
            Log.d(TAG, "Selected agent: ${selectedAgent?.name}")
        }

        // Voice 选择监听
        spinnerVoice.setOnItemClickListener { _, _, position, _ ->
            selectedVoiceId = voiceList.getOrNull(position)?.id
            Log.d(TAG, "Selected voice: ${selectedVoiceId}")
        }
    }

    /**
     * 检查并请求权限
     */
    private fun checkPermissions() {
        // Only RECORD_AUDIO is requested, and nothing is asked when it is already granted.
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only a denial shows a toast. An empty result array, which Android delivers when the
            // request is interrupted, is ignored; startConversation checks the permission again
            // anyway.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "需要麦克风权限才能使用对话功能", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 加载 Agent 列表
     */
    private fun loadAgents() {
        // lifecycleScope runs on the main dispatcher, so the Result callbacks below can touch
        // views directly.
        lifecycleScope.launch {
            conversationService.loadAgents()
                .onSuccess { agents ->
                    agentList = agents
                    Log.d(TAG, "Loaded ${agents.size} agents")

                    // 更新 Spinner
                    val agentNames = agents.map { it.name }
                    // The names are mapped in list order, so adapter position n is agentList[n].
                    val adapter = ArrayAdapter(
                        this@ConversationActivity,
                        android.R.layout.simple_dropdown_item_1line,
                        agentNames
                    )
                    spinnerAgent.setAdapter(adapter)

                    // 默认选择第一个
                    if (agents.isNotEmpty()) {
                        // The first agent is preselected. With an empty list selectedAgent keeps
                        // its old value, null at first, and start then asks the user to pick an
                        // agent.
                        selectedAgent = agents[0]
                        // Passing false stops the dropdown from filtering or popping up when the
                        // text is set from code.
                        spinnerAgent.setText(agents[0].name, false)
                    }
                    spinnerAgent.isEnabled = true
                }
                .onFailure { error ->
                    Log.e(TAG, "Failed to load agents", error)
                    Toast.makeText(
                        this@ConversationActivity,
                        "加载 Agent 失败: ${error.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                    // On failure a placeholder is shown and the dropdown is disabled; agentList
                    // and selectedAgent are left as they were.
                    spinnerAgent.setText("加载失败", false)
                    spinnerAgent.isEnabled = false
                }
        }
    }

    /**
     * 加载 Voice 列表
     */
    private fun loadVoices() {
        lifecycleScope.launch {
            conversationService.loadVoices()
                .onSuccess { voices ->
                    voiceList = voices
                    Log.d(TAG, "Loaded ${voices.size} voices")

                    // 更新 Spinner
                    val voiceNames = voices.map { "${it.name} (${it.language})" }
                    // Each label joins name and language, so a voice named A with language en
                    // shows "A (en)"; the id is looked up by position in voiceList.
                    val adapter = ArrayAdapter(
                        this@ConversationActivity,
                        android.R.layout.simple_dropdown_item_1line,
                        voiceNames
                    )
                    spinnerVoice.setAdapter(adapter)

                    // 默认选择第一个
                    if (voices.isNotEmpty()) {
                        selectedVoiceId = voices[0].id
                        // The label comes from voiceNames so it matches the adapter entry, while
                        // the id comes from the Voice itself.
                        spinnerVoice.setText(voiceNames[0], false)
                    }
                    spinnerVoice.isEnabled = true
                }
                .onFailure { error ->
                    Log.e(TAG, "Failed to load voices", error)
                    // Unlike the agent load, no toast is shown here; selectedVoiceId stays null.
                    spinnerVoice.setText("加载失败", false)
                    spinnerVoice.isEnabled = false
                }
        }
    }

    /**
     * 启动对话
     */
    private fun startConversation() {
        if (isProcessing) return

        // A local copy allows the null check to smart-cast, and a dropdown change during the
        // request cannot swap the agent.
        val agent = selectedAgent
        if (agent == null) {
            Toast.makeText(this, "请选择 AI Agent", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // Without the permission it is requested again and nothing starts; the user has to tap
            // again after granting.
            checkPermissions()
            return
        }

        // The dropdowns are locked so the agent and voice cannot change while connecting.
        isProcessing = true
        btnToggle.isEnabled = false
        btnToggle.text = "连接中..."
        setControlsEnabled(false)

        lifecycleScope.launch {
            try {
                // Failures reported inside the Result go to onFailure, while exceptions thrown by
                // the call go to the catch below.
                val result = conversationService.startConversation(agent.id, selectedVoiceId)
                result.onSuccess { startResponse ->
                    // 保存状态(用于停止和打断)
                    taskId = startResponse.taskId
                    // The ids are saved before entering the room: stop and onDestroy need taskId,
                    // and sendInterrupt needs the user and robot ids.
                    currentUserId = startResponse.userInfo.userId
                    botUserId = startResponse.userInfo.robotId

                    // 进入 TRTC 房间
                    trtcManager.enterRoom(
                        sdkAppId = startResponse.userInfo.sdkAppId,
                        userId = startResponse.userInfo.userId,
                        userSig = startResponse.userInfo.userSig,
                        roomId = startResponse.userInfo.roomId
                    )

                    // 启动音频
                    trtcManager.startAudio()

                    // 更新 UI
                    updateStatus(true)
                    btnToggle.text = "结束对话"
                    btnToggle.setBackgroundColor(getColor(R.color.error))
                    // isActive is set only after enterRoom and startAudio return; if either
                    // throws, the catch runs and the toggle stays in start mode.
                    isActive = true
                    tvHistoryEmpty.visibility = View.GONE

                    Log.d(TAG, "✓ 对话已启动: taskId=${startResponse.taskId}")

                }.onFailure { error ->
                    Log.e(TAG, "启动对话失败", error)
                    Toast.makeText(
                        this@ConversationActivity,
                        "启动失败: ${error.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Resets the status, the toggle label and the dropdowns; isActive was never
                    // set, so the next tap tries to start again.
                    updateStatus(false)
                    btnToggle.text = "开始对话"
                    setControlsEnabled(true)
                }
            } catch (e: Exception) {
                // Thrown exceptions reset the label and dropdowns but not the status text.
                Log.e(TAG, "启动对话异常", e)
                Toast.makeText(
                    this@ConversationActivity,
                    "启动异常: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
                btnToggle.text = "开始对话"
                setControlsEnabled(true)
            } finally {
                // Runs after success, failure and exception alike, so the button always comes back
                // and the guard is released.
                btnToggle.isEnabled = true
                isProcessing = false
            }
        }
    }

    /**
     * 停止对话
     */
    private fun stopConversation() {
        if (isProcessing) return

        isProcessing = true
        btnToggle.isEnabled = false
        btnToggle.text = "停止中..."

        lifecycleScope.launch {
            try {
                // 停止服务端任务
                taskId?.let { conversationService.stopConversation(it) }

                // 停止 TRTC
                trtcManager.stopAudio()
                // The server task is stopped first, then audio and the room; the Result from
                // stopConversation is not read here, so only a thrown exception reaches the catch.
                trtcManager.exitRoom()

                // 更新 UI
                updateStatus(false)
                // Resets the wave display so it does not keep the last level reported before
                // leaving.
                voiceWaveView.setVolume(0)
                btnToggle.text = "开始对话"
                btnToggle.setBackgroundColor(getColor(R.color.brand_primary))
                setControlsEnabled(true)

                // 清理状态
                taskId = null
                // With the ids cleared, sendInterrupt reports that there is no conversation.
                currentUserId = null
                botUserId = null
                isActive = false

                // 清理消息缓存
                messageCache.clear()


                Log.d(TAG, "✓ 对话已停止")

            } catch (e: Exception) {
                Log.e(TAG, "停止对话失败", e)
                Toast.makeText(
                    this@ConversationActivity,
                    "停止失败: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
                // When anything throws, taskId, the ids and isActive keep their values, so the
                // next tap runs stop again.
                btnToggle.text = "结束对话"
            } finally {
                btnToggle.isEnabled = true
                isProcessing = false
            }
        }
    }

    /**
     * 更新连接状态 UI
     */
    private fun updateStatus(connected: Boolean) {
        // The connected branch uses literal strings and the brand color, while the disconnected
        // branch uses string resources and secondary colors; the room callbacks call this too, so
        // the status can be set twice for one change.
        if (connected) {
            tvConnectionStatus.text = "已连接"
            tvConnectionStatus.setTextColor(getColor(R.color.brand_primary))
            tvAgentStatus.text = "正在对话"
            tvAgentStatus.setTextColor(getColor(R.color.brand_primary))
            viewStatusDot.background.setTint(getColor(R.color.brand_primary))
        } else {
            tvConnectionStatus.text = getString(R.string.conversation_status_disconnected)
            tvConnectionStatus.setTextColor(getColor(R.color.text_secondary))
            tvAgentStatus.text = getString(R.string.conversation_agent_inactive)
            tvAgentStatus.setTextColor(getColor(R.color.text_secondary))
            viewStatusDot.background.setTint(getColor(R.color.text_hint))
        }
    }

    /**
     * 发送打断指令
     */
    private fun sendInterrupt() {
        // Copied into locals so the null check smart-casts both ids for the call below.
        val userId = currentUserId
        val toUserId = botUserId

        if (userId == null || toUserId == null) {
            Toast.makeText(this, "未连接到对话", Toast.LENGTH_SHORT).show()
            return
        }

        // The signal goes through TRTC from the user id to the robot id; the toast only confirms
        // that it was sent.
        trtcManager.sendInterrupt(userId, toUserId)

        Toast.makeText(this, "已发送打断信号", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the dropdowns are toggled; btnToggle is enabled and disabled separately by start and
     * stop.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        spinnerAgent.isEnabled = enabled
        spinnerVoice.isEnabled = enabled
    }

    // ========== TRTC 事件回调 ==========

    override fun onRoomEntered(elapsed: Long) {
        // TRTC callbacks may arrive off the main thread, so every view update in them goes through
        // runOnUiThread.
        runOnUiThread {
            Log.d(TAG, "进房成功，耗时: ${elapsed}ms")
            updateStatus(true)
        }
    }

    override fun onRoomExited(reason: Int) {
        runOnUiThread {
            Log.d(TAG, "已退出房间")
            updateStatus(false)
        }
    }

    override fun onTranslationReceived(json: String) {
        // Subtitle and conversation messages share one parser and one set of bubbles.
        handleMessage(json)
    }

    override fun onConversationMessage(json: String) {
        handleMessage(json)
    }

    /**
     * 处理消息(字幕和对话消息统一处理)
     */
    private fun handleMessage(json: String) {
        runOnUiThread {
            try {
                // A malformed string or a missing payload object throws; the catch below logs it
                // and drops the message.
                val root = JSONObject(json)
                val payloadJson = root.getJSONObject("payload").toString()
                val payload = gson.fromJson(payloadJson, MessageContent::class.java)
                // A missing sender becomes empty, which the check below treats as the user.
                val sender = root.optString("sender", "")

                // For example "ai_1" or "robot_2" counts as AI, and any other sender, empty
                // included, counts as the user.
                val isAi = sender.contains("ai_") || sender.contains("robot")

                // The first non-null of text, content and message is used; if all three are null
                // the text is empty.
                var text = payload.text ?: payload.content ?: payload.message ?: ""

                val roundId = payload.roundid
                val hasEnded = payload.end

                Log.d(TAG, "收到消息: sender=$sender, text=$text, roundid=$roundId, end=$hasEnded")

                // 处理分段更新逻辑:如果有 roundid，将结果累积起来，直到收到 end: true
                var currentMsg: ConversationMessage
                // Built even without a roundid, but only read or removed when roundId is not null.
                val cacheKey = "${roundId}_${if (isAi) "ai" else "user"}"
                if (roundId != null) {
                    // The cache key has the bubble tag's form "<roundid>_<type>", so a user and an
                    // AI message sharing a roundid keep their own text and bubbles.
                    currentMsg = messageCache.getOrPut(cacheKey) {
                        // A new entry starts with empty text and end false; the real end flag is
                        // applied by the copy below.
                        ConversationMessage(
                            sender = sender,
                            text = "",
                            type = if (isAi) "ai" else "user",
                            roundid = roundId,
                            end = false
                        )
                    }

                    // 累积文本: 如果新文本不为空，则追加(而不是替换!)
                    text = if (text.isNotEmpty()) currentMsg.text + text else currentMsg.text

                    // 更新字段
                    currentMsg = currentMsg.copy(text = text, end = hasEnded)
                    // The copy is a new object, so it has to be stored back. Example: fragments
                    // "Hel" then "lo" with end true give "Hello"; an empty fragment leaves the
                    // text as it was but still updates end.
                    messageCache[cacheKey] = currentMsg

                } else {
                    // 无 roundid时，创建一条独立消息
                    currentMsg = ConversationMessage(
                        sender = sender,
                        text = text,
                        type = if (isAi) "ai" else "user",
                        roundid = null,
                        end = true
                    )
                }

                // Fragments that leave the text empty create no bubble, so an empty first fragment
                // does not add a blank bubble.
                if (currentMsg.text.isNotEmpty()) {
                    updateChatBubble(currentMsg)
                }

                // 如果句子已结束且有 roundid，从缓存中移除
                if (hasEnded && roundId != null) {
                    // Removed after the bubble update. A later fragment with the same roundid and
                    // type starts a new empty entry, but it finds the same bubble by tag and
                    // replaces its text.
                    messageCache.remove(cacheKey)
                }

            } catch (e: Exception) {
                Log.e(TAG, "处理消息失败", e)
            }
        }
    }

    override fun onAgentStateChanged(json: String) {
        runOnUiThread {
            try {
                val root = JSONObject(json)
                val payload = root.getJSONObject("payload")
                val stateValue = payload.optInt("state", 0)
                val state = AgentState.fromValue(stateValue)

                tvAgentStatus.text = state.displayName

                // 根据状态更新颜色
                when (stateValue) {
                    // Only LISTENING and SPEAKING change the color; other states keep whatever
                    // color was last set, including the one from updateStatus.
                    AgentState.LISTENING.value -> {
                        tvAgentStatus.setTextColor(getColor(R.color.brand_accent))
                    }
                    AgentState.SPEAKING.value -> {
                        tvAgentStatus.setTextColor(getColor(R.color.brand_primary))
                    }
                    else -> {
                        // 保持当前颜色
                    }
                }

                Log.d(TAG, "Agent 状态变化: ${state.displayName}")

            } catch (e: Exception) {
                Log.e(TAG, "处理状态变化失败", e)
            }
        }
    }

    override fun onVolumeChanged(volume: Int) {
        runOnUiThread {
            // The level is passed unchanged; the view itself decides how it is drawn.
            voiceWaveView.setVolume(volume)
        }
    }

    override fun onError(message: String) {
        runOnUiThread {
            // Errors are only shown; isActive and the room are not touched, so the conversation
            // stays in its current state.
            Toast.makeText(this, "错误: $message", Toast.LENGTH_SHORT).show()
        }
    }

    // ========== Private Helpers ==========

    /**
     * 更新聊天消息气泡
     * @param msg 当前消息
     */
    private fun updateChatBubble(msg: ConversationMessage) {
        // The empty-history hint goes away with the first bubble and is not shown again in this
        // class.
        if (tvHistoryEmpty.visibility == View.VISIBLE) {
            tvHistoryEmpty.visibility = View.GONE
        }

        val isRobot = msg.type == "ai"

        // 使用特定标签尝试获取现有消息气泡
        var bubbleView: View? = null
        // findViewWithTag searches the history layout for a view whose tag equals this string;
        // messages without a roundid never match and always get a new bubble.
        if (msg.roundid != null) {
            val tag = "${msg.roundid}_${msg.type}"
            bubbleView = layoutHistory.findViewWithTag<View>(tag)
        }

        // 如果没找到,则创建新气泡
        if (bubbleView == null) {
            bubbleView = createChatBubble(isRobot)

            // 为气泡设置 tag，方便后续更新
            if (msg.roundid != null) {
                // Same "<roundid>_<type>" form as the cache key, so later fragments of this round
                // and type find this bubble.
                bubbleView.tag = "${msg.roundid}_${msg.type}"
            }

            layoutHistory.addView(bubbleView)
            Log.d(TAG, "创建新气泡: type=${msg.type}, isRobot=$isRobot, roundId=${msg.roundid}")
        }

        // 更新文本
        val tvContent = bubbleView.findViewById<TextView>(R.id.tvContent)
        // The whole text is replaced, because accumulation already happened in handleMessage.
        tvContent.text = msg.text

        // 自动滚动到底部
        scrollViewHistory.post {
            // Posting defers the scroll until after layout, so fullScroll sees the height of the
            // new or grown bubble.
            scrollViewHistory.fullScroll(ScrollView.FOCUS_DOWN)
        }
    }

    /**
     * 创建聊天气泡视图
     */
    private fun createChatBubble(isRobot: Boolean): View {
        val context = this

        // 容器
        val container = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // setMargins and setPadding below take raw pixels, not dp.
                setMargins(0, 8, 0, 8)
            }
            orientation = LinearLayout.HORIZONTAL
            // AI bubbles align to the start and user bubbles to the end of the row.
            gravity = if (isRobot) Gravity.START else Gravity.END
        }

        // 气泡内容容器
        val bubbleLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                width = LinearLayout.LayoutParams.WRAP_CONTENT
            }
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(
                context,
                if (isRobot) R.drawable.bg_bubble_ai else R.drawable.bg_bubble_user
            )
            setPadding(32, 24, 32, 24)
        }

        // 角色标签
        val tvRole = TextView(context).apply {
            text = if (isRobot) "AI 助手" else "我"
            textSize = 11f
            setTextColor(getColor(R.color.text_secondary))
            setPadding(0, 0, 0, 8)
            gravity = if (isRobot) Gravity.START else Gravity.END
        }
        bubbleLayout.addView(tvRole)

        // 内容文本，最大宽度为屏幕宽度的 70%
        val tvContent = TextView(context).apply {
            // Every bubble reuses this id; updateChatBubble calls findViewById on the bubble
            // itself, so it gets that bubble's own text view.
            id = R.id.tvContent
            textSize = 16f
            setTextColor(getColor(if (isRobot) R.color.text_primary else android.R.color.white))
            // Caps the text width at 70% of the screen, so a 1080 px wide display gives 756 px.
            maxWidth = (resources.displayMetrics.widthPixels * 0.7).toInt()
        }
        bubbleLayout.addView(tvContent)

        container.addView(bubbleLayout)
        return container
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only an active conversation is torn down here.
        if (isActive) {
            trtcManager.stopAudio()
            trtcManager.exitRoom()
            // lifecycleScope is already cancelled here, so the server task is stopped in a scope of
            // its own.
            taskId?.let { id ->
                CoroutineScope(Dispatchers.IO).launch { conversationService.stopConversation(id) }
            }
        }
        // Runs whether or not a conversation was active, after the room has been left.
        trtcManager.destroy()
    }
}

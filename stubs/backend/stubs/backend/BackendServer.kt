/*
 * STAND-IN for the app's backend and its e-mail sign-in service, which can't be had here.
 * A JDK HttpServer on 127.0.0.1 speaking JSON (Gson) with the app's own request and response
 * models, answering every path the app calls. It keeps real state: a fresh code per e-mail (printed
 * to its log as the mail it would send, and kept in outbox), session tokens (401 without one),
 * quota used per user (each synthesis and each start spends one; refused when none is left), a
 * voice list that a clone extends, and the tasks that a stop must name. Synthesis returns Base64
 * 16-bit mono 24 kHz PCM whose length follows the text. See README.md.
 */
package stubs.backend

import com.example.realtime_ai.model.AgentCategories
import com.example.realtime_ai.model.AgentInfo
import com.example.realtime_ai.model.AgentListResponse
import com.example.realtime_ai.model.ConversationStartRequest
import com.example.realtime_ai.model.ConversationStartResponse
import com.example.realtime_ai.model.ConversationStopRequest
import com.example.realtime_ai.model.ConversationStopResponse
import com.example.realtime_ai.model.OtpRequest
import com.example.realtime_ai.model.OtpResponse
import com.example.realtime_ai.model.QuotaInfo
import com.example.realtime_ai.model.QuotaResponse
import com.example.realtime_ai.model.StartInterpreterRequest
import com.example.realtime_ai.model.StartInterpreterResponse
import com.example.realtime_ai.model.StopInterpreterRequest
import com.example.realtime_ai.model.StopInterpreterResponse
import com.example.realtime_ai.model.TRTCUserInfo
import com.example.realtime_ai.model.TTSRequest
import com.example.realtime_ai.model.TTSResponse
import com.example.realtime_ai.model.UserInfo
import com.example.realtime_ai.model.Voice
import com.example.realtime_ai.model.VoiceCloneRequest
import com.example.realtime_ai.model.VoiceCloneResponse
import com.example.realtime_ai.model.VoicesResponse
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

class BackendServer(port: Int = DEFAULT_PORT, private val dailyQuota: Int = 100) {

    companion object {
        /** The port of ApiClient.DEFAULT_BASE_URL. */
        const val DEFAULT_PORT = 8787
        const val SAMPLE_RATE = 24000
        /** Speech length per character of text. */
        const val MS_PER_CHAR = 150
        const val SDK_APP_ID = 20000001
    }

    /** A started interpreter or conversation: who started it, and with what request. */
    class Task(val owner: String, val kind: String, val request: Any)

    private class ApiError(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val serial = AtomicInteger(1)

    /** The mail it would send: the last code per e-mail. */
    val outbox = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()    // token -> e-mail
    private val used = ConcurrentHashMap<String, Int>()         // e-mail -> quota used
    val tasks = ConcurrentHashMap<String, Task>()               // task id -> task
    private val voices = CopyOnWriteArrayList(
        listOf(
            Voice("zh_female_xiaoyun", "晓云", "zh", "你好，欢迎使用语音合成。"),
            Voice("zh_male_haoran", "浩然", "zh", "今天天气很好，我们出去走走吧。"),
            Voice("en_female_emma", "Emma", "en", "Hello, welcome to text to speech."),
            Voice("en_male_james", "James", "en", "Good morning, how can I help you?"),
            Voice("ja_female_sakura", "さくら", "ja", "こんにちは、よろしくお願いします。")
        )
    )
    private val systemAgents = listOf(
        AgentInfo("sys_assistant", "通用助手", "回答各类问题", "system"),
        AgentInfo("sys_translator", "翻译助手", "中英互译", "system")
    )
    private val publicAgents = listOf(AgentInfo("pub_tutor", "英语口语陪练", "陪你练口语", "public"))

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: ApiError) {
            e.status to mapOf("error" to e.message)
        } catch (e: JsonParseException) {
            400 to mapOf("error" to "bad JSON: ${e.message}")
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val call = "${exchange.requestMethod} ${exchange.requestURI.path}"
        when (call) {
            "POST /api/auth/otp/send" -> return sendCode(read(exchange, OtpRequest::class.java))
            "POST /api/auth/otp/verify" -> return verifyCode(read(exchange, OtpRequest::class.java))
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = bearer?.let { tokens[it] } ?: throw ApiError(401, "not signed in")
        return when (call) {
            "GET /api/user/quota" -> QuotaResponse(quotaOf(email), "00:00")
            "GET /api/tts/voices" -> VoicesResponse(voices.toList())
            "POST /api/tts/synthesize" -> synthesize(email, read(exchange, TTSRequest::class.java))
            "POST /api/voice/clone" -> cloneVoice(read(exchange, VoiceCloneRequest::class.java))
            "GET /api/agents" -> AgentListResponse(AgentCategories(privateAgents(email), systemAgents, publicAgents))
            "POST /api/interpreter/start" -> startInterpreter(email, read(exchange, StartInterpreterRequest::class.java))
            "POST /api/interpreter/stop" -> {
                endTask(email, "interpreter", read(exchange, StopInterpreterRequest::class.java).taskId)
                StopInterpreterResponse(true, "stopped")
            }
            "POST /api/conversation/start" -> startConversation(email, read(exchange, ConversationStartRequest::class.java))
            "POST /api/conversation/stop" -> {
                endTask(email, "conversation", read(exchange, ConversationStopRequest::class.java).taskId)
                ConversationStopResponse(true, "stopped")
            }
            else -> throw ApiError(404, "no such call: $call")
        }
    }

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T {
        val text = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        return gson.fromJson(text, type) ?: throw ApiError(400, "empty body")
    }

    private fun newId(prefix: String) = "${prefix}_${serial.getAndIncrement()}_${Integer.toHexString(random.nextInt())}"

    private fun sendCode(request: OtpRequest): OtpResponse {
        val email = request.email?.trim().orEmpty()
        if (!email.contains('@')) throw ApiError(400, "invalid e-mail")
        val code = (100000 + random.nextInt(900000)).toString()
        outbox[email] = code
        println("[backend] mail to $email: your sign-in code is $code")
        return OtpResponse()
    }

    private fun verifyCode(request: OtpRequest): OtpResponse {
        val email = request.email?.trim().orEmpty()
        if (request.code == null || outbox[email] != request.code) throw ApiError(401, "wrong code")
        outbox.remove(email)
        val token = newId("token")
        tokens[token] = email
        return OtpResponse(token)
    }

    private fun quotaOf(email: String): QuotaInfo {
        val spent = used[email] ?: 0
        return QuotaInfo(dailyQuota, spent, dailyQuota - spent)
    }

    /** Spends one unit of the user's quota, or refuses when none is left. */
    private fun spend(email: String): QuotaInfo {
        var refused = false
        used.compute(email) { _, spent ->
            val now = spent ?: 0
            refused = now >= dailyQuota
            if (refused) now else now + 1
        }
        if (refused) throw ApiError(403, "quota exhausted")
        return quotaOf(email)
    }

    private fun synthesize(email: String, request: TTSRequest): TTSResponse {
        val text = request.text?.trim().orEmpty()
        if (text.isEmpty()) throw ApiError(400, "text is empty")
        if (voices.none { it.id == request.voiceId }) throw ApiError(404, "unknown voice: ${request.voiceId}")
        val quota = spend(email)
        return TTSResponse(Base64.getEncoder().encodeToString(speak(text)), quota)
    }

    /** 16-bit little-endian mono PCM: one tone per character, MS_PER_CHAR long. */
    private fun speak(text: String): ByteArray {
        val perChar = SAMPLE_RATE * MS_PER_CHAR / 1000
        val pcm = ByteBuffer.allocate(text.length * perChar * 2).order(ByteOrder.LITTLE_ENDIAN)
        text.forEach { c ->
            val hz = 180.0 + c.code % 320
            for (i in 0 until perChar) {
                pcm.putShort((sin(2 * PI * hz * i / SAMPLE_RATE) * 8000).toInt().toShort())
            }
        }
        return pcm.array()
    }

    private fun cloneVoice(request: VoiceCloneRequest): VoiceCloneResponse {
        val name = request.name?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "name is empty")
        val audio = try {
            Base64.getMimeDecoder().decode(request.audioBase64.orEmpty())
        } catch (e: IllegalArgumentException) {
            throw ApiError(400, "audio is not Base64")
        }
        if (audio.isEmpty()) throw ApiError(400, "audio is empty")
        val id = newId("clone")
        voices.add(Voice(id, name, "zh"))
        return VoiceCloneResponse(id)
    }

    private fun privateAgents(email: String) =
        listOf(AgentInfo("private_${email.hashCode().toUInt()}", "我的助手", "$email 的私有智能体", "private"))

    private fun startInterpreter(email: String, request: StartInterpreterRequest): StartInterpreterResponse {
        if (request.sourceLanguage.isNullOrBlank() || request.targetLanguages.isNullOrEmpty()) {
            throw ApiError(400, "sourceLanguage and targetLanguages are required")
        }
        val quota = spend(email)
        val taskId = newId("interp")
        tasks[taskId] = Task(email, "interpreter", request)
        val room = serial.getAndIncrement() + 100000
        val userInfo = TRTCUserInfo(SDK_APP_ID, room, "user_$room", newId("sig"), "robot_$room")
        return StartInterpreterResponse("0", "ok", taskId, userInfo, quota)
    }

    private fun startConversation(email: String, request: ConversationStartRequest): ConversationStartResponse {
        val agents = privateAgents(email) + systemAgents + publicAgents
        if (agents.none { it.id == request.agentId }) throw ApiError(404, "unknown agent: ${request.agentId}")
        val quota = spend(email)
        val taskId = newId("conv")
        tasks[taskId] = Task(email, "conversation", request)
        val room = serial.getAndIncrement() + 200000
        val userInfo = UserInfo("user_$room", "ai_robot_$room", room.toString(), SDK_APP_ID, newId("sig"))
        return ConversationStartResponse(taskId, userInfo, quota)
    }

    private fun endTask(email: String, kind: String, taskId: String?) {
        val task = tasks[taskId ?: ""]
        if (task == null || task.owner != email || task.kind != kind) throw ApiError(404, "no such task: $taskId")
        tasks.remove(taskId)
    }
}

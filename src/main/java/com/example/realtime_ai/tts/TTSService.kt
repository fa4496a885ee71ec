/*
 * Wraps `ApiClient` calls for listing voices, synthesizing speech and cloning a voice, and returns
 * every outcome as a Kotlin `Result`, so callers never handle thrown exceptions. Each suspend
 * method checks its inputs where it has any, calls `get` or `post` with a path and a response
 * class, and then reads the returned `Result`. A success with a usable payload is passed through,
 * a success with a null or empty payload becomes a new failure, and a failure is forwarded.
 * `extractQuotaFromHeaders` is a separate step that parses quota numbers from an OkHttp `Headers`
 * object. The class holds no state beyond `apiClient`, so its calls need no particular order.
 */
package com.example.realtime_ai.tts

import android.util.Log
import com.example.realtime_ai.model.QuotaInfo
import com.example.realtime_ai.model.TTSRequest
import com.example.realtime_ai.model.TTSResponse
import com.example.realtime_ai.model.VoiceCloneRequest
import com.example.realtime_ai.model.VoiceCloneResponse
import com.example.realtime_ai.model.VoicesResponse
import com.example.realtime_ai.network.ApiClient
import okhttp3.Headers

/**
 * TTS 服务类
 *
 * 提供语音合成（TTS）和声音克隆功能，通过 ApiClient 调用后端 API。
 */
class TTSService(private val apiClient: ApiClient) {

    companion object {
        private const val TAG = "TTSService"
    }

    /**
     *  获取可用音色列表
     *
     * 调用 GET /api/tts/voices 获取音色列表
     *
     * @return VoicesResponse 包含音色列表
     */
    suspend fun getVoices(): Result<VoicesResponse> {
        // The `try` covers the request and the result handling, so an exception thrown by
        // `apiClient` comes back as `Result.failure(e)` instead of propagating.
        return try {
            Log.d(TAG, "Fetching available voices")
            val result = apiClient.get("/api/tts/voices", VoicesResponse::class.java)

            if (result.isSuccess) {
                val response = result.getOrNull()
                // `isSuccess` was already checked, so a null here means the call succeeded but
                // produced no object; that case is turned into a failure.
                if (response != null) {
                    Log.d(TAG, "Fetched ${response.voices.size} voices successfully")
                    Result.success(response)
                } else {
                    Log.e(TAG, "Voices response is null")
                    Result.failure(Exception("音色列表为空"))
                }
            } else {
                // The `ApiClient` exception is forwarded unchanged, so callers see its original
                // message.
                val error = result.exceptionOrNull()
                Log.e(TAG, "Failed to fetch voices: ${error?.message}")
                Result.failure(error ?: Exception("获取音色列表失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while fetching voices", e)
            Result.failure(e)
        }
    }

    /**
     * 文本转语音（TTS）
     *
     * 调用 POST /api/tts/synthesize 将文本转换为音频数据
     *
     * @param text 要合成的文本
     * @param voiceId 音色 ID
     * @return TTSResponse 包含 Base64 编码的音频数据
     */
    suspend fun synthesize(text: String, voiceId: String): Result<TTSResponse> {
        return try {
            // 验证输入参数
            if (text.isBlank()) {
                return Result.failure(Exception("文本内容不能为空"))
            }
            if (voiceId.isBlank()) {
                return Result.failure(Exception("音色 ID 不能为空"))
            }

            Log.d(TAG, "Synthesizing text (${text.length} chars) with voice: $voiceId")

            val request = TTSRequest(text, voiceId)
            val result = apiClient.post("/api/tts/synthesize", request, TTSResponse::class.java)

            if (result.isSuccess) {
                val response = result.getOrNull()
                // An empty `audio` string counts as a failure even though the HTTP call succeeded.
                // The logged size is the string length in characters, not the decoded byte count.
                if (response != null && response.audio.isNotEmpty()) {
                    Log.d(TAG, "TTS synthesis successful, audio size: ${response.audio.length} chars")
                    Result.success(response)
                } else {
                    Log.e(TAG, "TTS response has no audio data")
                    Result.failure(Exception("合成失败：未返回音频数据"))
                }
            } else {
                val error = result.exceptionOrNull()
                Log.e(TAG, "TTS synthesis failed: ${error?.message}")
                Result.failure(error ?: Exception("语音合成失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during TTS synthesis", e)
            Result.failure(e)
        }
    }

    /**
     *  声音克隆
     *
     * 调用 POST /api/voice/clone 上传音频创建复刻音色
     *
     * @param name 用户指定的音色名称
     * @param audioBase64 Base64 编码的音频数据
     * @return VoiceCloneResponse 包含 Voice ID
     */
    suspend fun cloneVoice(name: String, audioBase64: String): Result<VoiceCloneResponse> {
        return try {
            // 验证输入参数
            if (name.isBlank()) {
                return Result.failure(Exception("音色名称不能为空"))
            }
            if (audioBase64.isBlank()) {
                return Result.failure(Exception("音频数据不能为空"))
            }

            Log.d(TAG, "Cloning voice: $name, audio size: ${audioBase64.length} chars")

            val request = VoiceCloneRequest(name, audioBase64)
            val result = apiClient.post("/api/voice/clone", request, VoiceCloneResponse::class.java)

            if (result.isSuccess) {
                val response = result.getOrNull()
                // The result is accepted only when a non-empty `voiceId` came back, because that
                // id is what the clone produces.
                if (response != null && response.voiceId.isNotEmpty()) {
                    Log.d(TAG, "Voice clone successful, VoiceId: ${response.voiceId}")
                    Result.success(response)
                } else {
                    Log.e(TAG, "Voice clone response has no VoiceId")
                    Result.failure(Exception("克隆失败：未返回 Voice ID"))
                }
            } else {
                val error = result.exceptionOrNull()
                Log.e(TAG, "Voice clone failed: ${error?.message}")
                Result.failure(error ?: Exception("声音克隆失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during voice clone", e)
            Result.failure(e)
        }
    }

    /**
     * 从响应头提取配额信息
     *
     * 从 HTTP 响应头中读取 X-Quota-Daily、X-Quota-Used、X-Quota-Remaining
     *
     * @param headers HTTP 响应头
     * @return QuotaInfo 配额信息，如果头信息缺失或无法解析则返回 null
     */
    fun extractQuotaFromHeaders(headers: Headers): QuotaInfo? {
        // A missing header gives null, and `toIntOrNull` also gives null for non-numeric text such
        // as `"abc"` or `""`.
        val daily = headers["X-Quota-Daily"]?.toIntOrNull()
        val used = headers["X-Quota-Used"]?.toIntOrNull()
        val remaining = headers["X-Quota-Remaining"]?.toIntOrNull()

        // All three values must parse. For example, daily=100 and used=40 with no remaining header
        // gives null, not a partial `QuotaInfo`. The numbers are not checked against each other.
        return if (daily != null && used != null && remaining != null) {
            Log.d(TAG, "Quota from headers: daily=$daily, used=$used, remaining=$remaining")
            QuotaInfo(
                daily,
                used,
                remaining
            )
        } else {
            Log.d(TAG, "No quota information in response headers")
            null
        }
    }
}

/*
 * Exercises TTSService directly on the shared test backend: a cloned voice joins the voice list,
 * blank input is refused with local messages before any request, and server refusals come back as
 * HttpException carrying the status code.
 */
package com.example.realtime_ai

import com.example.realtime_ai.model.HttpException
import com.example.realtime_ai.network.ApiClient
import com.example.realtime_ai.tts.TTSService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class TTSServiceTest : AppTestSupport() {

    /**
     * 4800 bytes of a repeating 0 to 63 pattern, Base64-encoded, serve as a non-empty recording
     * for cloning.
     */
    private val recording = Base64.getEncoder().encodeToString(ByteArray(4800) { (it % 64).toByte() })

    @Test
    fun clonedVoiceJoinsTheVoiceList() = runBlocking {
        signIn()
        val tts = TTSService(apiClient())

        val voiceId = tts.cloneVoice("我的声音", recording).getOrThrow().voiceId

        val voices = tts.getVoices().getOrThrow().voices
        // Six counts the new clone among the voices the backend already had.
        assertEquals(6, voices.size)
        assertTrue(voices.any { it.id == voiceId && it.name == "我的声音" })
    }

    @Test
    fun blankInputIsRefusedBeforeAnyRequest() = runBlocking {
        signIn()
        backend.stop()
        // With the backend stopped and the base URL on port 1 of the loopback, no request can be
        // answered, so getting the validation messages below shows the checks run before any
        // request.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        val tts = TTSService(apiClient())

        assertEquals("音色名称不能为空", tts.cloneVoice(" ", recording).exceptionOrNull()!!.message)
        assertEquals("音频数据不能为空", tts.cloneVoice("我的声音", "").exceptionOrNull()!!.message)
        assertEquals("文本内容不能为空", tts.synthesize("  ", "zh_female_xiaoyun").exceptionOrNull()!!.message)
        assertEquals("音色 ID 不能为空", tts.synthesize("你好", "").exceptionOrNull()!!.message)
    }

    @Test
    fun serverRefusalsArePassedOnWithTheirCode() = runBlocking {
        val anonymous = TTSService(apiClient())
        assertEquals(401, (anonymous.getVoices().exceptionOrNull() as HttpException).code)

        signIn()
        val tts = TTSService(apiClient())
        // Once signed in, an unknown voice is refused with 404 and audio that is not Base64 with
        // 400.
        assertEquals(404, (tts.synthesize("你好", "nobody").exceptionOrNull() as HttpException).code)
        assertEquals(400, (tts.cloneVoice("我的声音", "not base64!").exceptionOrNull() as HttpException).code)
    }
}

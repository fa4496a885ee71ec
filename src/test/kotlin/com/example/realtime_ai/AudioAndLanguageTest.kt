/*
 * Checks the pure helpers of AudioProcessor and LanguageManager. The tests cover the WAV header
 * layout, duration and size formatting, and lookups between language codes and display names.
 * Robolectric runs them, but none of them starts the backend.
 */
package com.example.realtime_ai

import com.example.realtime_ai.tts.AudioProcessor
import com.example.realtime_ai.util.LanguageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioAndLanguageTest {

    @Test
    fun wavHeaderDescribesThePcm() {
        // 1000 bytes of PCM at 16000 Hz, 2 channels and 16-bit samples; the expected header values
        // below follow from these numbers.
        val pcm = ByteArray(1000) { it.toByte() }
        val wav = AudioProcessor.pcmToWav(pcm, sampleRate = 16000, channels = 2)
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)

        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size counts the 36 header bytes after this field plus the 1000 data bytes.
        assertEquals(36 + 1000, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(16, header.getInt(16))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(16000, header.getInt(24))
        // Byte rate is 16000 × 2 channels × 2 bytes = 64000, and block align at offset 32 is 2 × 2
        // = 4.
        assertEquals(64000, header.getInt(28))
        assertEquals(4, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(1000, header.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
        // The Base64 overload must decode to the same bytes and build an identical WAV.
        assertArrayEquals(wav, AudioProcessor.pcmToWav(AudioProcessor.encodeToBase64(pcm), 16000, 2))
    }

    @Test
    fun durationAndFormatting() {
        assertEquals(1.0f, AudioProcessor.calculateDuration(48000), 0f)
        assertEquals(0.5f, AudioProcessor.calculateDuration(48000, channels = 2), 0f)
        // An odd trailing byte adds no duration, so 48001 bytes give the same result as 48000.
        assertEquals(AudioProcessor.calculateDuration(48000), AudioProcessor.calculateDuration(48001), 0f)
        // 125.7 s shows as 2:05, so seconds are cut rather than rounded. 1536 bytes is 1536 / 1024
        // = 1.5 KB.
        assertEquals("2:05", AudioProcessor.formatDuration(125.7f))
        assertEquals("1.5 KB", AudioProcessor.formatSize(1536))
    }

    @Test
    fun languageLookups() {
        assertEquals("日语 (ja)", LanguageManager.getDisplayNames()[2])
        assertEquals("ja", LanguageManager.getLanguageCodes()[2])
        assertEquals("한국어", LanguageManager.getNativeName("ko"))
        // A code that is not supported comes back unchanged as its own display name.
        assertEquals("fr", LanguageManager.getDisplayName("fr"))
        assertEquals("en", LanguageManager.getCodeByDisplayName("英语 (en)"))
        // The lookup needs the full "name (code)" form; the bare name gives null.
        assertNull(LanguageManager.getCodeByDisplayName("英语"))
        assertTrue(LanguageManager.isSupported("zh"))
        assertFalse(LanguageManager.isSupported("fr"))
        assertEquals("zh", LanguageManager.getDefaultLanguage().code)
    }
}

/*
 * Drives TTSActivity under Robolectric against the shared test backend. openWithVoices builds and
 * resumes the activity and waits for the voice chips, then each test clicks views and polls with
 * waitUntil for results that arrive asynchronously. One test walks the whole flow: synthesis, the
 * WAV file written to the cache, play and pause, and saving into the media store. Another checks
 * that picking a voice fills its sample text and that a typed Voice ID overrides the pick. The
 * third checks the refusals for missing text or voice.
 */
package com.example.realtime_ai

import android.content.ContentUris
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.example.realtime_ai.tts.AudioProcessor
import com.example.realtime_ai.ui.TTSActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TTSActivityTest : AppTestSupport() {

    private fun openWithVoices(): TTSActivity {
        val activity = Robolectric.buildActivity(TTSActivity::class.java).setup().get()
        // Chips are added only after the voice list arrives, so a child count above zero shows
        // that loading has finished.
        waitUntil("the voices") { activity.findViewById<ChipGroup>(R.id.voiceChipGroup).childCount > 0 }
        return activity
    }

    /**
     * Reads which resource the play button's current drawable was made from, so the tests can tell
     * the play and pause icons apart.
     */
    private fun iconOf(activity: TTSActivity) =
        shadowOf(activity.findViewById<ImageButton>(R.id.playButton).drawable).createdFromResId

    @Test
    fun synthesizesPlaysAndSaves() {
        signIn()
        val activity = openWithVoices()
        val chips = activity.findViewById<ChipGroup>(R.id.voiceChipGroup)
        val text = activity.findViewById<EditText>(R.id.textInput)
        // Four chips but five dropdown entries, so one voice is reachable only through the
        // dropdown; the first chip starts checked and its sample text fills the input.
        assertEquals(4, chips.childCount)
        assertEquals(listOf("晓云", "浩然", "Emma", "James"), (0 until 4).map { (chips.getChildAt(it) as Chip).text.toString() })
        assertEquals(chips.getChildAt(0).id, chips.checkedChipId)
        assertEquals(5, activity.findViewById<AutoCompleteTextView>(R.id.moreVoicesDropdown).adapter.count)
        assertEquals("你好，欢迎使用语音合成。", text.text.toString())
        // The quota loads apart from the voices, so its card is waited for on its own before its
        // text is read.
        waitUntil("the quota") { activity.findViewById<View>(R.id.quotaCard).visibility == View.VISIBLE }
        assertEquals("剩余: 100", activity.findViewById<TextView>(R.id.quotaText).text.toString())

        activity.findViewById<View>(R.id.synthesizeButton).performClick()
        waitUntil("the player") { activity.findViewById<View>(R.id.playerCard).visibility == View.VISIBLE }

        // 12 characters at 150 ms each: 1.8 s of 16-bit mono 24 kHz PCM
        val wav = activity.cacheDir.listFiles { f -> f.name.startsWith("tts_") && f.name.endsWith(".wav") }!!.single()
        val bytes = wav.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // 24000 samples per second × 150 ms = 3600 samples per character, × 2 bytes per 16-bit
        // sample, × 12 characters of the default text = 86400 bytes of PCM.
        val pcmSize = 12 * 3600 * 2
        assertEquals("RIFF", String(bytes, 0, 4))
        // In the standard 44-byte WAV header the sample rate sits at offset 24 and the data
        // chunk's byte count at offset 40, both little-endian; the file size shows nothing follows
        // the PCM.
        assertEquals(24000, header.getInt(24))
        assertEquals(pcmSize, header.getInt(40))
        assertEquals(44 + pcmSize, bytes.size)
        // 1.8 s of audio shows as 0:01, not 0:02, so the fraction of a second is dropped rather
        // than rounded.
        assertEquals("0:01", activity.findViewById<TextView>(R.id.durationText).text.toString())
        assertEquals(AudioProcessor.formatSize(bytes.size), activity.findViewById<TextView>(R.id.fileSizeText).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.processingTimeText).text.startsWith("处理时间: "))
        // After one synthesis the shown quota falls from 100 to 99 without a manual refresh.
        assertEquals("剩余: 99", activity.findViewById<TextView>(R.id.quotaText).text.toString())

        // Robolectric's shadow player needs media info registered for a data source before it
        // accepts it; the 1800 ms matches the file's 1.8 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(1800, 0))
        val play = activity.findViewById<View>(R.id.playButton)
        play.performClick()
        // Each click toggles: while playing the button shows the pause icon, and a second click
        // brings the play icon back.
        assertEquals(android.R.drawable.ic_media_pause, iconOf(activity))
        play.performClick()
        assertEquals(android.R.drawable.ic_media_play, iconOf(activity))

        // Robolectric's media store takes only a MIME type that its type map knows; devices take audio/wav
        shadowOf(MimeTypeMap.getSingleton()).apply { clearMappings(); addExtensionMimeTypeMapping("wav", "audio/wav") }
        activity.findViewById<View>(R.id.downloadButton).performClick()
        waitUntil("the save") { latestToast() == "已保存到音乐文件夹" }
        val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH)
        // Reads back the saved row: it must sit under Music/TTS and its content must equal the
        // cached WAV byte for byte.
        app.contentResolver.query(audio, columns, null, null, null)!!.use { saved ->
            assertTrue(saved.moveToFirst())
            assertEquals("Music/TTS", saved.getString(1))
            val uri = ContentUris.withAppendedId(audio, saved.getLong(0))
            assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
    }

    @Test
    fun pickingAVoiceFillsItsSampleAndATypedVoiceIdWins() {
        signIn()
        val activity = openWithVoices()
        val chips = activity.findViewById<ChipGroup>(R.id.voiceChipGroup)
        val text = activity.findViewById<EditText>(R.id.textInput)
        val dropdown = activity.findViewById<AutoCompleteTextView>(R.id.moreVoicesDropdown)

        // Index 2 is the Emma chip; clicking it replaces the input text with that voice's sample.
        chips.getChildAt(2).performClick()
        assertEquals("Hello, welcome to text to speech.", text.text.toString())

        // Position 4 of the unfiltered dropdown is the fifth voice: its Japanese sample fills the
        // input and every chip is left unchecked.
        dropdown.onItemClickListener.onItemClick(null, null, 4, 4L)
        assertEquals("こんにちは、よろしくお願いします。", text.text.toString())
        assertEquals(View.NO_ID, chips.checkedChipId)

        // typing filters the dropdown: the pick is the voice shown, not the one at that place in the full list
        dropdown.setText("Ja")
        // Filtering runs asynchronously, so the test waits until "Ja" leaves a single match;
        // position 0 then means that match, and the English sample it fills proves which voice was
        // taken.
        waitUntil("the filter") { dropdown.adapter.count == 1 }
        dropdown.onItemClickListener.onItemClick(null, null, 0, 0L)
        assertEquals("Good morning, how can I help you?", text.text.toString())

        // The dropdown pick is a known voice, so a failure naming my_voice shows the typed ID
        // wins; the message has no surrounding spaces, so the ID is trimmed before it is sent.
        activity.findViewById<EditText>(R.id.customVoiceInput).setText(" my_voice ")
        activity.findViewById<View>(R.id.synthesizeButton).performClick()
        waitUntil("the answer") { latestToast()?.startsWith("合成失败") == true }
        // The toast itself is the assertion message, so a mismatch shows what was actually
        // displayed.
        assertTrue(latestToast(), latestToast()!!.contains("unknown voice: my_voice"))
    }

    @Test
    fun refusesEmptyTextAndMissingVoice() {
        // not signed in: the voice list can't load, so no voice is chosen
        val activity = Robolectric.buildActivity(TTSActivity::class.java).setup().get()
        // Without a session the voice list request fails; waiting for its toast lets startup
        // settle before the clicks.
        waitUntil("the failed voice list") { latestToast()?.startsWith("加载音色列表失败") == true }
        val text = activity.findViewById<EditText>(R.id.textInput)
        val synthesize = activity.findViewById<View>(R.id.synthesizeButton)

        // The text is checked before the voice, so with both missing this first click reports the
        // empty text.
        synthesize.performClick()
        assertEquals("请输入要合成的文本", latestToast())

        text.setText("你好")
        synthesize.performClick()
        assertEquals("请选择音色或输入 Voice ID", latestToast())
        // Neither refusal leaves the loading overlay showing.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }
}

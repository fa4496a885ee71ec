/*
 * Runs a text-to-speech screen: the user picks a voice, types text, synthesizes it, then plays or
 * saves the returned audio. On create, it builds the services, binds the views and starts two
 * independent coroutines that fill the voice chips and dropdown and the quota card. Synthesis
 * writes the returned PCM audio as a WAV file in the cache directory, and that file becomes the
 * shared state read by playback and download. Playback keeps at most one MediaPlayer, and any step
 * that swaps or hides the audio releases it so the next tap starts fresh on the current file.
 */
package com.example.realtime_ai.ui

import android.content.ContentValues
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.realtime_ai.R
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.model.Voice
import com.example.realtime_ai.network.ApiClient
import com.example.realtime_ai.quota.QuotaManager
import com.example.realtime_ai.tts.AudioProcessor
import com.example.realtime_ai.tts.TTSService
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TTSActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TTSActivity"
    }

    // Services
    private lateinit var authManager: AuthManager
    private lateinit var apiClient: ApiClient
    /**
     * TTSService and QuotaManager share the one ApiClient built in initServices, so both go
     * through the same AuthManager.
     */
    private lateinit var ttsService: TTSService
    private lateinit var quotaManager: QuotaManager

    // Views
    private lateinit var toolbar: MaterialToolbar
    private lateinit var quotaCard: MaterialCardView
    private lateinit var quotaText: TextView
    private lateinit var textInput: EditText
    private lateinit var customVoiceInput: TextInputEditText
    private lateinit var voiceChipGroup: ChipGroup
    private lateinit var moreVoicesDropdown: AutoCompleteTextView
    private lateinit var synthesizeButton: MaterialButton
    private lateinit var loadingLayout: LinearLayout
    private lateinit var playerCard: MaterialCardView
    private lateinit var playButton: ImageButton
    private lateinit var durationText: TextView
    private lateinit var processingTimeText: TextView
    private lateinit var fileSizeText: TextView
    private lateinit var downloadButton: ImageButton

    // State
    private var allVoices: List<Voice> = emptyList()
    /**
     * Set either by a chip click, by a dropdown pick, or automatically to the first loaded voice;
     * it stays null until voices load or the user picks one.
     */
    private var selectedVoice: Voice? = null
    /**
     * Temp WAV in cacheDir for the latest successful synthesis; it is replaced and the old file
     * deleted on each new result, and it is deleted in onDestroy.
     */
    private var currentAudioFile: File? = null
    /**
     * Null means nothing is loaded; non-null means a prepared player that is either playing or
     * paused, which togglePlayback relies on.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Written right after the synthesis call returns and read by showPlayer, so it must be set
     * before showPlayer runs.
     */
    private var processingTimeMs: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tts)

        // Views and listeners must exist before loadVoices and loadQuota launch, because their
        // coroutines write to the chip group, dropdown and quota card.
        initServices()
        initViews()
        setupListeners()
        loadVoices()
        loadQuota()
    }

    private fun initServices() {
        authManager = AuthManager(this)
        apiClient = ApiClient(authManager)
        ttsService = TTSService(apiClient)
        quotaManager = QuotaManager(apiClient)
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        quotaCard = findViewById(R.id.quotaCard)
        quotaText = findViewById(R.id.quotaText)
        textInput = findViewById(R.id.textInput)
        customVoiceInput = findViewById(R.id.customVoiceInput)
        voiceChipGroup = findViewById(R.id.voiceChipGroup)
        moreVoicesDropdown = findViewById(R.id.moreVoicesDropdown)
        synthesizeButton = findViewById(R.id.synthesizeButton)
        loadingLayout = findViewById(R.id.loadingLayout)
        playerCard = findViewById(R.id.playerCard)
        playButton = findViewById(R.id.playButton)
        durationText = findViewById(R.id.durationText)
        processingTimeText = findViewById(R.id.processingTimeText)
        fileSizeText = findViewById(R.id.fileSizeText)
        downloadButton = findViewById(R.id.downloadButton)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupListeners() {
        synthesizeButton.setOnClickListener {
            synthesize()
        }

        playButton.setOnClickListener {
            togglePlayback()
        }

        downloadButton.setOnClickListener {
            downloadAudio()
        }

        // The position indexes the adapter's current list, which typing may have filtered, so the
        // voice is found in allVoices by the name shown at that position.
        moreVoicesDropdown.setOnItemClickListener { _, _, position, _ ->
            val name = moreVoicesDropdown.adapter.getItem(position)
            // Matching by name picks the first voice with that name, so two voices sharing a name
            // always resolve to the earlier one.
            val index = allVoices.indexOfFirst { it.name == name }
            if (index >= 0) {
                selectedVoice = allVoices[index]
                // Clearing the chips keeps the two selectors exclusive, so only the dropdown
                // choice appears selected.
                voiceChipGroup.clearCheck()
                // Update text input with sample text if available
                selectedVoice?.sampleText?.let {
                    // This replaces whatever the user had typed with the voice's sample text;
                    // voices without one leave the input untouched.
                    textInput.setText(it)
                }
            }
        }
    }

    private fun loadVoices() {
        lifecycleScope.launch {
            try {
                // getVoices returns a Result, so expected failures arrive in onFailure; the
                // surrounding catch handles anything thrown outside that Result.
                ttsService.getVoices()
                    .onSuccess { response ->
                        Log.d(TAG, "Loaded ${response.voices.size} voices")
                        allVoices = response.voices
                        // The first four voices get chips while the dropdown lists every voice, so
                        // those four appear in both places.
                        setupChips(allVoices.take(4)) // Top 4 for chips
                        setupDropdown(allVoices)
                        // Auto-select first voice and use its sample text
                        if (allVoices.isNotEmpty()) {
                            // ChipGroup.check only changes checked state and does not fire the
                            // chip's click listener, so the voice and sample text are set here
                            // directly.
                            selectedVoice = allVoices[0]
                            // Index 0 is safe here because a non-empty list always yields at least
                            // one chip from setupChips.
                            voiceChipGroup.check(voiceChipGroup.getChildAt(0).id)
                            allVoices[0].sampleText?.let { textInput.setText(it) }
                        }
                    }
                    .onFailure { error ->
                        Log.e(TAG, "Failed to load voices: ${error.message}")
                        Toast.makeText(
                            this@TTSActivity,
                            "加载音色列表失败: ${error.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Exception loading voices", e)
                Toast.makeText(
                    this@TTSActivity,
                    "加载音色列表失败: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun setupChips(voices: List<Voice>) {
        // Clearing first keeps a repeated load from stacking duplicate chips.
        voiceChipGroup.removeAllViews()
        voices.forEach { voice ->
            val chip = Chip(this).apply {
                // ChipGroup.check works by view id, so each chip needs a unique generated one.
                id = View.generateViewId()
                text = voice.name
                isCheckable = true
                setOnClickListener {
                    selectedVoice = voice
                    // Passing false sets the text without running the dropdown's filter, so
                    // clearing it does not pop the list open; this mirrors the clearCheck in the
                    // dropdown listener.
                    moreVoicesDropdown.setText("", false)
                    // Update text input with sample text if available
                    voice.sampleText?.let { textInput.setText(it) }
                }
            }
            voiceChipGroup.addView(chip)
        }
    }

    private fun setupDropdown(voices: List<Voice>) {
        val names = voices.map { it.name }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, names)
        // The adapter holds only names, which is why the dropdown listener maps a picked name back
        // to a Voice.
        moreVoicesDropdown.setAdapter(adapter)
    }

    private fun loadQuota() {
        lifecycleScope.launch {
            try {
                quotaManager.getQuota()
                    .onSuccess { quota ->
                        quotaCard.visibility = View.VISIBLE
                        quotaText.text = "剩余: ${quota.quota.remaining}"

                        // Color based on remaining
                        val colorResId = when {
                            // Thresholds worked through: remaining 5 is red, 20 is orange, and 30
                            // is green because 30 is not below 30.
                            quota.quota.remaining < 10 -> android.R.color.holo_red_dark
                            quota.quota.remaining < 30 -> android.R.color.holo_orange_dark
                            else -> android.R.color.holo_green_dark
                        }
                        quotaText.setTextColor(resources.getColor(colorResId, null))
                    }
                    .onFailure { error ->
                        Log.e(TAG, "Failed to load quota: ${error.message}")
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Exception loading quota", e)
            }
        }
    }

    private fun synthesize() {
        val text = textInput.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入要合成的文本", Toast.LENGTH_SHORT).show()
            return
        }

        // A non-blank custom ID overrides the selected voice; typing only spaces trims to empty
        // and falls back to selectedVoice, and with no selection the result is null.
        val voiceId = customVoiceInput.text.toString().trim()
            .ifEmpty { selectedVoice?.id }

        if (voiceId == null) {
            Toast.makeText(this, "请选择音色或输入 Voice ID", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                // hidePlayer also releases any current player, so the old file is not being played
                // when it is deleted further down.
                showLoading(true)
                hidePlayer()

                val startTime = System.currentTimeMillis()

                ttsService.synthesize(text, voiceId)
                    .also {
                        // Elapsed time covers the whole service call and is recorded for both
                        // success and failure, before either branch runs.
                        processingTimeMs = System.currentTimeMillis() - startTime
                    }
                    .onSuccess { response ->
                        Log.d(TAG, "TTS synthesis successful")

                        // Save PCM as WAV file
                        withContext(Dispatchers.IO) {
                            val wavData = AudioProcessor.pcmToWav(response.audio)
                            // createTempFile gives each result a unique name, so the new file
                            // never collides with the one it replaces.
                            val audioFile = File.createTempFile("tts_", ".wav", cacheDir)
                            audioFile.outputStream().use { it.write(wavData) }
                            // The previous file's player was released by hidePlayer above.
                            currentAudioFile?.delete()
                            currentAudioFile = audioFile

                            // View updates must happen on the main thread, so showPlayer is
                            // switched back from the IO context.
                            withContext(Dispatchers.Main) {
                                showPlayer(audioFile, wavData.size)
                            }
                        }

                        // Update quota
                        response.quota?.let { quota ->
                            quotaManager.updateCachedQuota(quota)
                            quotaCard.visibility = View.VISIBLE
                            quotaText.text = "剩余: ${quota.remaining}"
                        }

                        Toast.makeText(
                            this@TTSActivity,
                            "合成完成!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onFailure { error ->
                        Log.e(TAG, "TTS synthesis failed: ${error.message}")
                        Toast.makeText(
                            this@TTSActivity,
                            "合成失败: ${error.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Exception during synthesis", e)
                Toast.makeText(
                    this@TTSActivity,
                    "合成失败: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Running in finally re-enables the button after success, a failed Result and an
                // exception alike.
                showLoading(false)
            }
        }
    }

    private fun showLoading(loading: Boolean) {
        loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
        synthesizeButton.isEnabled = !loading
    }

    private fun showPlayer(audioFile: File, wavSize: Int) {
        playerCard.visibility = View.VISIBLE

        // Worked example: a 48044-byte WAV gives 48000 PCM bytes, which AudioProcessor turns into
        // a duration.
        val pcmSize = wavSize - 44 // Subtract WAV header
        val duration = AudioProcessor.calculateDuration(pcmSize)

        durationText.text = AudioProcessor.formatDuration(duration)
        processingTimeText.text = "处理时间: ${processingTimeMs}ms"
        fileSizeText.text = AudioProcessor.formatSize(wavSize)

        // Reset playback state
        playButton.setImageResource(android.R.drawable.ic_media_play)
        // Releasing here means the next play tap builds a new player for the new file.
        releaseMediaPlayer()
    }

    private fun hidePlayer() {
        playerCard.visibility = View.GONE
        releaseMediaPlayer()
    }

    private fun togglePlayback() {
        val audioFile = currentAudioFile ?: return

        // A null player means start from scratch: prepare is synchronous, so start can follow at
        // once.
        if (mediaPlayer == null) {
            // Start playback
            try {
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(audioFile.absolutePath)
                    prepare()
                    start()
                    // On completion the player is released rather than rewound, so the next tap
                    // creates a new one and plays from the start.
                    setOnCompletionListener {
                        playButton.setImageResource(android.R.drawable.ic_media_play)
                        releaseMediaPlayer()
                    }
                }
                playButton.setImageResource(android.R.drawable.ic_media_pause)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to play audio", e)
                Toast.makeText(this, "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
                // On failure the field stays null, so the next tap tries a fresh player again.
                releaseMediaPlayer()
            }
        } else {
            // Pause/resume
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                playButton.setImageResource(android.R.drawable.ic_media_play)
            } else {
                mediaPlayer!!.start()
                playButton.setImageResource(android.R.drawable.ic_media_pause)
            }
        }
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun downloadAudio() {
        val audioFile = currentAudioFile ?: return

        // The whole save runs on the IO dispatcher, so every toast below has to switch to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The millisecond timestamp names each saved copy, so repeated saves of the same
                // audio produce separate files.
                val filename = "tts_${System.currentTimeMillis()}.wav"

                // Before Android 10, the file is copied straight into the public Music/TTS folder;
                // from Android 10 on, it goes through MediaStore.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Save to Music directory for older devices
                    val musicDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC
                    )
                    val ttsDir = File(musicDir, "TTS")
                    if (!ttsDir.exists()) {
                        ttsDir.mkdirs()
                    }
                    val destFile = File(ttsDir, filename)
                    // overwrite = true replaces a file of the same name instead of throwing.
                    audioFile.copyTo(destFile, overwrite = true)

                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@TTSActivity,
                            "已保存到 ${destFile.absolutePath}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Use MediaStore for Android 10+
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav")
                        // RELATIVE_PATH places the entry under Music/TTS, matching the folder used
                        // on older devices.
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/TTS")
                    }

                    val uri = contentResolver.insert(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        values
                    )

                    // If insert or openOutputStream returns null, nothing is written and no toast
                    // appears.
                    uri?.let {
                        contentResolver.openOutputStream(it)?.use { outputStream ->
                            audioFile.inputStream().use { inputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }

                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@TTSActivity,
                                "已保存到音乐文件夹",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to download audio", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@TTSActivity,
                        "保存失败: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released before the temp file it may be reading is deleted.
        releaseMediaPlayer()
        // Clean up temp file
        currentAudioFile?.delete()
    }
}

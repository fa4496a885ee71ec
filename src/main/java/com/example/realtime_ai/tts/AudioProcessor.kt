package com.example.realtime_ai.tts

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 音频处理器
 *
 *  PCM 转 WAV 格式转换
 */
object AudioProcessor {
    private const val TAG = "AudioProcessor"

    /**
     *  PCM 数据转换为 WAV 格式
     *
     *  WAV 文件头包含音频格式信息，用于播放
     *
     * @param pcmBase64 Base64 编码的 PCM 数据
     * @param sampleRate 采样率（如 24000 Hz）
     * @param channels 声道数（1=单声道，2=立体声）
     * @param bitsPerSample 位深度（16 位）
     * @return WAV 格式字节数组
     */
    fun pcmToWav(
        pcmBase64: String,
        sampleRate: Int = 24000,
        channels: Int = 1,
        bitsPerSample: Int = 16
    ): ByteArray {
        // 1. 解码 Base64 为原始 PCM 数据
        val pcmData = Base64.decode(pcmBase64, Base64.DEFAULT)
        return pcmToWav(pcmData, sampleRate, channels, bitsPerSample)
    }

    /**
     * 直接从 ByteArray 转换 PCM 为 WAV
     *
     * @param pcmData PCM 原始数据
     * @param sampleRate 采样率
     * @param channels 声道数
     * @param bitsPerSample 位深度
     * @return WAV 格式字节数组
     */
    fun pcmToWav(
        pcmData: ByteArray,
        sampleRate: Int = 24000,
        channels: Int = 1,
        bitsPerSample: Int = 16
    ): ByteArray {
        val output = ByteArrayOutputStream()

        // 2. 生成 WAV 头（44 字节）
        // RIFF 块：标识符 + 文件大小 + WAVE 标识符
        // fmt 子块：音频格式信息
        // data 子块：音频数据

        // 计算文件大小
        val byteRate = sampleRate * channels * bitsPerSample / 8
        // Bytes per frame across all channels. With defaults, byteRate is 24000 × 1 × 16 / 8 =
        // 48000 and blockAlign is 2.
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcmData.size
        // RIFF size counts everything after the 8-byte "RIFF" tag and size field. For example,
        // 48000 PCM bytes give 48036.
        val fileSize = 36 + dataSize  // 44 - 8 (RIFF 块头) + dataSize

        // WAV 头字节数组
        val header = ByteBuffer.allocate(44).apply {
            // ByteBuffer starts big-endian, and WAV stores every number little-endian. This must
            // be set before the first putInt or putShort, or the sizes and rates would be
            // byte-swapped.
            order(ByteOrder.LITTLE_ENDIAN)

            // RIFF 块
            put("RIFF".toByteArray())           // 标识符
            putInt(fileSize)                     // 文件大小 - 8
            put("WAVE".toByteArray())            // WAVE 标识符

            // fmt 子块
            put("fmt ".toByteArray())            // 子块标识符
            putInt(16)                           // 子块大小（PCM = 16）
            putShort(1.toShort())                // 音频格式（1 = PCM）
            putShort(channels.toShort())         // 声道数
            putInt(sampleRate)                   // 采样率
            putInt(byteRate)                     // 字节率
            putShort(blockAlign.toShort())       // 块对齐
            putShort(bitsPerSample.toShort())    // 位深度

            // data 子块
            put("data".toByteArray())            // 子块标识符
            // Must equal the exact number of bytes written after the header, so pcmData is written
            // whole and unchanged.
            putInt(dataSize)                     // 音频数据大小
        }

        // 3. 合并 WAV 头和 PCM 数据
        output.write(header.array())
        output.write(pcmData)

        val wavData = output.toByteArray()
        Log.d(TAG, "PCM to WAV conversion: PCM size=${pcmData.size}, WAV size=${wavData.size}, " +
                "sampleRate=$sampleRate, channels=$channels, bitsPerSample=$bitsPerSample")

        return wavData
    }

    /**
     * 编码数据为 Base64 字符串（不换行）
     *
     * @param data 原始数据
     * @return Base64 编码的字符串
     */
    fun encodeToBase64(data: ByteArray): String {
        // NO_WRAP keeps the output on one line with no newlines.
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * 从 Base64 字符串解码 PCM 数据
     *
     * @param base64 Base64 编码的字符串
     * @return PCM 原始数据
     */
    fun decodeFromBase64(base64: String): ByteArray {
        return Base64.decode(base64, Base64.DEFAULT)
    }

    /**
     * 计算音频时长（秒）
     *
     * @param pcmDataSize PCM 数据大小（字节）
     * @param sampleRate 采样率
     * @param channels 声道数
     * @param bitsPerSample 位深度
     * @return 音频时长（秒）
     */
    fun calculateDuration(
        pcmDataSize: Int,
        sampleRate: Int = 24000,
        channels: Int = 1,
        bitsPerSample: Int = 16
    ): Float {
        val bytesPerSample = bitsPerSample / 8
        // bitsPerSample must be at least 8 and channels at least 1, or the divisor is zero.
        // Integer division drops a trailing partial frame. With defaults, 48000 bytes give 24000
        // samples, which is 1.0 s.
        val totalSamples = pcmDataSize / (channels * bytesPerSample)
        return totalSamples.toFloat() / sampleRate
    }

    /**
     * 格式化文件大小
     *
     * @param bytes 字节数
     * @return 格式化后的字符串（如 "1.2 KB"）
     */
    fun formatSize(bytes: Int): String {
        // Uses the default locale, so the decimal separator can vary. For example, 1536 gives "1.5
        // KB".
        return String.format("%.1f KB", bytes / 1024f)
    }

    /**
     * 格式化时长
     *
     * @param seconds 秒数
     * @return 格式化后的字符串（如 "0:25"）
     */
    fun formatDuration(seconds: Float): String {
        val mins = (seconds / 60).toInt()
        // Seconds are truncated, not rounded. For example, 125.7 gives "2:05".
        val secs = (seconds % 60).toInt()
        return String.format("%d:%02d", mins, secs)
    }
}

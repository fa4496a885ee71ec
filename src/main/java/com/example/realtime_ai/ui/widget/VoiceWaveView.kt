/*
 * Draws five rounded vertical bars, centred in the view, whose heights pulse continuously and grow
 * with the level passed to setVolume. An endless ValueAnimator drives each frame: it advances
 * phase, updateBars computes target heights and eases the current heights toward them, and
 * invalidate triggers onDraw, which scales each height by the view height. The animator starts on
 * creation and on every attach and is cancelled on detach.
 */
package com.example.realtime_ai.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.sin

/**
 * 声音波形动画视图
 * 显示随音量跳动的柱状波形
 */
class VoiceWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4A90E2") // 主题蓝色
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
    }

    private var phase = 0f
    private var volume = 0.0f // 0.0 - 1.0
    private val barCount = 5
    private val targetHeights = FloatArray(barCount)
    private val currentHeights = FloatArray(barCount) { 0.1f }
    
    /**
     * The animated value is never read; phase grows by 0.15 on each update, so the wave speed
     * follows the frame rate.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase += 0.15f
            updateBars()
            invalidate()
        }
    }
    
    init {
        // 创建后立即开始动画
        animator.start()
    }
    
    /**
     * 设置音量 (0-100)
     */
    fun setVolume(vol: Int) {
        // Maps 0–100 to 0–1 and clamps, e.g. 50 gives 0.5, 150 gives 1.0 and -10 gives 0.
        volume = (vol / 100f).coerceIn(0f, 1f)
    }

    private fun updateBars() {
        for (i in 0 until barCount) {
            // 基础正弦波动
            val centerOffset = (i - (barCount - 1)/2f) / (barCount/2f)
            // sin stays within [-1, 1], so this shared breathing base lies between 0.1 and 0.3 for
            // every bar.
            val waveOffset = (sin(phase) + 1f) * 0.1f + 0.1f
            
            // 结合音量
            if (volume > 0.05f) {
               // 随机波动 + 音量影响
               val randomOffset = ( Math.random().toFloat() * 0.2f - 0.1f )
               // 越中间越高
               val centerWeight = 1f - abs(centerOffset)
               // Example: base 0.3, volume 1, middle bar, random offset 0 gives 1.1, which the
               // clamp below cuts to 1.0.
               targetHeights[i] = waveOffset + volume * centerWeight * (0.8f + randomOffset)
            } else {
               // 静默或低音量时，基础呼吸效果
               targetHeights[i] = waveOffset
            }
            
            // 限制范围
            targetHeights[i] = targetHeights[i].coerceIn(0.1f, 1.0f)
            
            // 平滑过渡 (Lerp)
            currentHeights[i] += (targetHeights[i] - currentHeights[i]) * 0.2f
        }
    }
    
    /**
     * Reused by every onDraw call instead of allocating a new rectangle each frame.
     */
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width.toFloat()
        val height = height.toFloat()
        // Sizes are raw pixels, so the group is always 108 px wide, and startX goes negative on a
        // view narrower than that.
        val barWidth = 12f
        val spacing = 12f
        val totalWidth = barCount * barWidth + (barCount - 1) * spacing
        var startX = (width - totalWidth) / 2

        for (i in 0 until barCount) {
            val barHeight = currentHeights[i] * height
            // Centres each bar vertically, growing up and down from the middle.
            val top = (height - barHeight) / 2
            val bottom = top + barHeight
            
            rect.set(startX, top, startX + barWidth, bottom)
            // A corner radius of half the bar width fully rounds both ends.
            canvas.drawRoundRect(rect, barWidth/2, barWidth/2, paint)
            
            startX += barWidth + spacing
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching cancels the animation, so it starts again on every attach.
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the per-frame updates so no redraws are requested while the view is off the
        // window.
        animator.cancel()
    }
}

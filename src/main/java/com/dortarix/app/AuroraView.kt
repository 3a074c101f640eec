/*
 * Draws three soft radial blobs that drift across the view, tinted by the current mood. Setting
 * mood snapshots the on-screen colors and alpha, then the fade animator blends them toward that
 * mood's palette row and strength over 1.4 s. A separate looping drift animator sweeps phase t
 * from 0 to 2π every 26 s, and onDraw places each blob using sines and cosines of t. Gradients are
 * rebuilt on every size change, and blobs are skipped until the first one. Drift runs only while
 * the view is attached and visible.
 */
package com.dortarix.app

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Почти невидимый фон: дрейфующее «северное сияние» в цвет состояния. */
class AuroraView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        /**
         * Mood values index palette rows and strength entries directly, so only 0, 1 and 2 work.
         */
        const val IDLE = 0; const val ON = 1; const val FREE = 2
    }

    /**
     * cx and cy are anchors as fractions of width and height, size scales the longer side, and the
     * phases and speed shape each drift path.
     */
    private class Blob(val phaseX: Float, val phaseY: Float, val speed: Float,
                       val cx: Float, val cy: Float, val size: Float)

    private val blobs = arrayOf(
        Blob(0f, 1.3f, 1.0f, 0.25f, 0.28f, 0.95f),
        Blob(2.1f, 0.4f, 0.7f, 0.80f, 0.55f, 0.85f),
        Blob(4.0f, 2.6f, 1.3f, 0.45f, 0.88f, 0.80f),
    )

    private val palette = arrayOf(
        intArrayOf(Color.parseColor("#2F8F78"), Color.parseColor("#2B6F8C"), Color.parseColor("#6E8F55")),
        intArrayOf(Color.parseColor("#3FD6A0"), Color.parseColor("#2FB5C9"), Color.parseColor("#5FD38A")),
        intArrayOf(Color.parseColor("#EDBE55"), Color.parseColor("#2FB59A"), Color.parseColor("#D9894A")),
    )

    /**
     * Peak alpha per mood; for example, 0.34 becomes paint alpha 86 of 255.
     */
    private val strength = floatArrayOf(0.22f, 0.34f, 0.28f)

    var mood = IDLE
        set(m) {
            // Reassigning the same mood returns early, so the fade doesn't restart.
            if (field == m) return
            field = m
            // Copying the live colors lets an interrupted fade continue from whatever blend is
            // currently shown.
            from = colors.copyOf()
            fromAlpha = alphaNow
            fade.cancel()
            fade.start()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colors = IntArray(3).also { c ->
        for (i in 0..2) c[i] = palette[IDLE][i]
    }
    private var alphaNow = strength[IDLE]
    private var from = palette[IDLE].copyOf()
    private var fromAlpha = strength[IDLE]
    private var t = 0f
    private var shaders: Array<RadialGradient?> = arrayOfNulls(3)

    private val fade = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1400
        interpolator = DecelerateInterpolator()
        addUpdateListener {
            val k = it.animatedValue as Float
            // k runs from 0 to 1, so at k = 0.5 each color and the alpha sit halfway between the
            // snapshot and the target.
            for (i in 0..2) colors[i] =
                ArgbEvaluator().evaluate(k, from[i], palette[mood][i]) as Int
            alphaNow = fromAlpha + (strength[mood] - fromAlpha) * k
            invalidate()
        }
    }

    private val drift = ValueAnimator.ofFloat(0f, (Math.PI * 2).toFloat()).apply {
        duration = 26000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { t = it.animatedValue as Float; invalidate() }
    }

    init {
        isClickable = false
        isFocusable = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val r = max(w, h).toFloat()
        shaders = Array(3) { i ->
            val rad = (blobs[i].size * r * 0.55f).coerceAtLeast(1f)
            RadialGradient(
                0f, 0f, rad,
                intArrayOf(Color.WHITE, Color.argb(120, 255, 255, 255), Color.TRANSPARENT),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching snaps straight to the current mood without fading.
        for (i in 0..2) colors[i] = palette[mood][i]
        alphaNow = strength[mood]
        if (!drift.isStarted) drift.start()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            // Requires attachment, because visibility can be reported while the view is detached.
            if (isAttachedToWindow && !drift.isStarted) drift.start()
        } else {
            // Экран свёрнут/на паузе — не гоняем анимацию впустую.
            drift.cancel()
        }
    }

    override fun onDetachedFromWindow() {
        drift.cancel()
        fade.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        for (i in 0..2) {
            val b = blobs[i]
            // The shader is null until the first onSizeChanged.
            val sh = shaders[i] ?: continue
            // The center swings ±0.22 of the width and ±0.16 of the height around its anchor, and
            // y runs at 0.8 speed, so paths trace ovals rather than lines.
            val cx = (b.cx + sin(t * b.speed + b.phaseX) * 0.22f) * w
            val cy = (b.cy + cos(t * b.speed * 0.8f + b.phaseY) * 0.16f) * h
            paint.shader = sh
            // SRC_IN keeps the white gradient's alpha falloff but replaces its color with the
            // blob's tint.
            paint.colorFilter = PorterDuffColorFilter(colors[i], PorterDuff.Mode.SRC_IN)
            paint.alpha = (255 * alphaNow).toInt()
            canvas.save()
            canvas.translate(cx, cy)
            // This matches the gradient radius, so the circle ends where the gradient turns
            // transparent.
            val s = max(w, h) * b.size * 0.55f
            canvas.drawCircle(0f, 0f, s, paint)
            canvas.restore()
        }
    }
}

/*
 * The round connect control on the hero. It fills with the colour of its state (off, busy, on),
 * draws one arc segment per required ad around its edge with the watched ones lit, or a ring
 * for the fraction of free time left, and writes a centre text over a small label. With no
 * centre text it names its state. Its size is capped by setMaxSize, and pop plays a one-shot
 * bloom around it.
 */
package com.dortarix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.min

class OrbView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class State { OFF, BUSY, ON }

    private var state = State.OFF
    private var maxSize = Int.MAX_VALUE
    private var segments = 0
    private var segmentsLit = 0
    private var timeFraction = -1f
    private var centerText: String? = null
    private var centerLabel: String? = null
    private var spin = 0f
    private var bloom = 0f
    private var bloomScale = 1.25f
    private var bloomColor = Color.parseColor("#7FD3B3")

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val oval = RectF()
    private val track = Color.parseColor("#2D3D36")   // unlit ring and segments
    private val gold = Color.parseColor("#EDBE55")    // lit segments, time left, busy arc

    /** Turns the busy arc while the state is BUSY. */
    private val spinner = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { spin = it.animatedValue as Float; invalidate() }
    }

    /** The bloom grows from the orb's edge and fades out. */
    private val popper = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 700
        interpolator = DecelerateInterpolator()
        addUpdateListener { bloom = it.animatedValue as Float; invalidate() }
    }

    init {
        isClickable = true
    }

    fun setState(s: State) {
        if (state == s) return
        state = s
        if (s == State.BUSY) spinner.start() else spinner.cancel()
        invalidate()
    }

    /** Largest side in pixels; the orb is square and never bigger than its parent allows. */
    fun setMaxSize(px: Int) { maxSize = px; requestLayout() }

    fun setSegments(n: Int) { segments = n; invalidate() }

    fun setSegmentsLit(n: Int) { segmentsLit = n; invalidate() }

    /** 0..1 of the ring drawn; a negative fraction hides the ring. */
    fun setTimeFraction(f: Float) { timeFraction = f; invalidate() }

    fun setCenterText(t: String?) { centerText = t; invalidate() }

    fun setCenterLabel(t: String?) { centerLabel = t; invalidate() }

    /** One bloom around the orb; a big one reaches further. */
    fun pop(big: Boolean, color: Int = gold) {
        bloomScale = if (big) 1.45f else 1.25f
        bloomColor = color
        popper.cancel()
        popper.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val free = listOf(w, h).filter { it > 0 }.minOrNull() ?: maxSize
        val side = min(free, maxSize)
        setMeasuredDimension(side, side)
    }

    override fun onDetachedFromWindow() {
        spinner.cancel()
        popper.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The bloom needs room outside the orb, so the orb itself is drawn at 0.68 of the half side.
        val r = min(cx, cy) * 0.68f
        val stroke = r * 0.09f
        val (body, edge, ink) = when (state) {
            State.OFF -> Triple(0xFF1E2B26.toInt(), track, 0xFFE9F1EC.toInt())
            State.BUSY -> Triple(0xFF3A3220.toInt(), gold, 0xFFF4ECD8.toInt())
            State.ON -> Triple(0xFF3FD6A0.toInt(), 0xFF7FB38A.toInt(), 0xFF0B1210.toInt())
        }
        if (popper.isRunning) {
            fill.color = bloomColor
            fill.alpha = (140 * (1f - bloom)).toInt()
            canvas.drawCircle(cx, cy, r * (1f + (bloomScale - 1f) * bloom), fill)
        }
        fill.color = body
        fill.alpha = 255
        canvas.drawCircle(cx, cy, r, fill)

        // The ring sits just outside the body.
        val rr = r + stroke * 1.6f
        oval.set(cx - rr, cy - rr, cx + rr, cy + rr)
        ring.strokeWidth = stroke
        ring.color = edge
        when {
            state == State.BUSY -> canvas.drawArc(oval, spin - 90f, 90f, false, ring)
            timeFraction >= 0f -> {
                ring.color = track
                canvas.drawCircle(cx, cy, rr, ring)
                ring.color = gold
                canvas.drawArc(oval, -90f, 360f * timeFraction.coerceAtMost(1f), false, ring)
            }
            segments > 0 -> {
                // Equal arcs with a small gap each, starting at the top, lit clockwise.
                val sweep = 360f / segments
                for (i in 0 until segments) {
                    ring.color = if (i < segmentsLit) gold else track
                    canvas.drawArc(oval, -90f + i * sweep + 4f, sweep - 8f, false, ring)
                }
            }
            else -> canvas.drawCircle(cx, cy, rr, ring)
        }

        text.color = ink
        val main = centerText ?: when (state) { State.OFF -> "OFF"; State.BUSY -> "…"; State.ON -> "ON" }
        text.textSize = r * 0.42f
        val label = centerLabel
        val y = if (label == null) cy - (text.descent() + text.ascent()) / 2 else cy
        canvas.drawText(main, cx, y, text)
        if (label != null) {
            text.textSize = r * 0.16f
            canvas.drawText(label, cx, cy + r * 0.34f, text)
        }
    }
}

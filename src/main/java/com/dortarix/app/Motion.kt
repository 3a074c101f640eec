/*
 * Animates three kinds of view change: a text cross-fade property, a press-scale touch listener
 * and a sliding show/hide toggle. The fade and slide cancel the view's running property animation
 * first, so a new call resumes from the view's current alpha or offset. The press animates scale
 * only and cancels nothing, so a fade or slide still running keeps going and ends where it should.
 * The text fade stores its in-flight value in the view tag under R.id.swap_pending, which the
 * getter, setter and end action all read.
 */
package com.dortarix.app

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * Small motion helpers so state changes animate instead of snapping:
 * a decelerate rise for content arriving, an overshoot for the press
 * feedback.
 */

/**
 * Cross-fade a TextView's text instead of jumping it. Reading returns
 * the pending text while a swap is in flight, else the current text,
 * so assigning the same value again is a no-op.
 */
var TextView.fade: CharSequence
    get() = (getTag(R.id.swap_pending) as? CharSequence) ?: text
    set(newValue) {
        // Compares against the pending text during a swap, so repeating the target mid-fade does
        // nothing; the comparison is by string, so span-only differences are ignored.
        val current = (getTag(R.id.swap_pending) as? CharSequence) ?: text
        if (current.toString() == newValue.toString()) return
        val p = resources.displayMetrics.density
        // Cancelling also drops an earlier fade's end action, so only the newest swap writes text.
        animate().cancel()
        // Hidden views take the text at once and reset alpha and offset, with nothing to animate.
        if (!isShown) {
            setText(newValue); setTag(R.id.swap_pending, null)
            alpha = 1f; translationY = 0f
            return
        }
        setTag(R.id.swap_pending, newValue)
        // At density 2 the old text rises 8px while fading, and the new text starts 12px low.
        animate().alpha(0f).translationY(-4f * p)
            .setDuration(110)
            .withEndAction {
                val pending = (getTag(R.id.swap_pending) as? CharSequence) ?: newValue
                text = pending; setTag(R.id.swap_pending, null)
                translationY = 6f * p
                animate().alpha(1f).translationY(0f)
                    .setDuration(260)
                    .setInterpolator(DecelerateInterpolator(1.6f))
                    .start()
            }
            .start()
    }

/**
 * Gives a view a press "squish" that springs back on release.
 */
fun View.pressable(
    scale: Float = 0.96f,
    onDown: (() -> Unit)? = null,
    onUp: (() -> Unit)? = null
) {
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onDown?.invoke()
                v.animate().scaleX(scale).scaleY(scale).setDuration(110)
                    .setInterpolator(DecelerateInterpolator()).start()
            }
            // Cancel springs back too, so an interrupted gesture never leaves the view shrunk.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                v.animate().scaleX(1f).scaleY(1f).setDuration(420)
                    .setInterpolator(OvershootInterpolator(2.4f)).start()
                onUp?.invoke()
            }
        }
        false // never consume - ripple/click still works
    }
}

/** Slide a view in from the end + fade, or out, animated. */
fun View.slideVisible(visible: Boolean, animated: Boolean = true) {
    val p = resources.displayMetrics.density
    val dx = 36f * p
    animate().cancel()
    if (!animated) {
        visibility = if (visible) View.VISIBLE else View.GONE
        alpha = 1f; translationX = 0f
        return
    }
    if (visible) {
        if (visibility == View.VISIBLE && alpha == 1f && translationX == 0f) return
        // A view caught mid-hide keeps its alpha and offset and reverses from there, and the
        // cancel above stops it going GONE; a hidden view starts transparent and 36dp toward the
        // end, 108px at density 3.
        alpha = if (visibility == View.VISIBLE) alpha else 0f
        if (visibility != View.VISIBLE) translationX = dx
        visibility = View.VISIBLE
        animate().alpha(1f).translationX(0f).setDuration(320)
            .setInterpolator(DecelerateInterpolator(2.2f)).start()
    } else {
        if (visibility != View.VISIBLE) return
        animate().alpha(0f).translationX(dx).setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { visibility = View.GONE; alpha = 1f; translationX = 0f }
            .start()
    }
}

/** Call forms of [fade] and [slideVisible] for the activity, which calls them as plain functions. */
@JvmName("setFadeOf")
fun setFade(view: TextView, text: CharSequence) { view.fade = text }

@JvmName("getFadeOf")
fun getFade(view: TextView): CharSequence = view.fade

@JvmName("slideVisibleOf")
fun slideVisible(view: View, visible: Boolean, animated: Boolean = true) = view.slideVisible(visible, animated)

/*
 * Draws a touch-transparent layer with an optional rule-of-thirds grid and a square focus box
 * whose stroke color follows the focus stage. showFocus places and colors the box, and markFailed
 * turns it red and schedules hide after 600 ms through the shared hideRunnable. hide clears the
 * box. Each change calls invalidate, and onDraw repaints from the stored center, visibility and
 * paints.
 */
package com.calririx.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calririx.app.camera.FocusStage

class FocusOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Widths scale with screen density, so 2 dp becomes 6 px at density 3.
        strokeWidth = 2f * resources.displayMetrics.density
        color = Color.WHITE
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * resources.displayMetrics.density
        color = Color.argb(64, 255, 255, 255)
    }

    @get:JvmName("isGridEnabled")
    var gridEnabled: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private var centerX = 0f
    private var centerY = 0f
    private var visible = false

    /**
     * The box side is 72 dp, for example 216 px at density 3, and it is centered on the touch
     * point.
     */
    private val boxSize = 72f * resources.displayMetrics.density
    private val hideRunnable = Runnable { hide() }

    init {
        // 尽量不抢走触摸事件
        isClickable = false
        isFocusable = false
    }

    /**
     * Returning false lets touches reach the views beneath the overlay.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    fun showFocus(x: Float, y: Float, stage: FocusStage) {
        // A new box cancels the pending hide of a failed one.
        removeCallbacks(hideRunnable)
        centerX = x
        centerY = y
        visible = true
        strokePaint.color = when (stage) {
            FocusStage.FOCUSING -> Color.YELLOW
            FocusStage.READY, FocusStage.CAPTURING, FocusStage.SAVED -> Color.GREEN
            else -> Color.WHITE
        }
        invalidate()
    }

    fun markFailed() {
        strokePaint.color = Color.RED
        invalidate()
        // The red box stays visible for 600 ms, unless a later showFocus removes this pending hide
        // first.
        postDelayed(hideRunnable, 600L)
    }

    fun hide() {
        visible = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (gridEnabled) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Draws two vertical and two horizontal lines at one third and two thirds: a width of
            // 900 gives x = 300 and x = 600.
            for (i in 1..2) {
                val x = i * w / 3f
                canvas.drawLine(x, 0f, x, h, gridPaint)
                val y = i * h / 3f
                canvas.drawLine(0f, y, w, y, gridPaint)
            }
        }

        // The grid is drawn before this return, so it shows even when no box is visible.
        if (!visible) return
        val l = centerX - boxSize / 2
        val t = centerY - boxSize / 2
        val r = centerX + boxSize / 2
        val b = centerY + boxSize / 2
        canvas.drawRect(l, t, r, b, strokePaint)
    }
}

package com.calririx.app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Draws the watermark block onto a copy of a capture bitmap and returns the
 * stamped result. The source bitmap is not recycled here — the caller owns it.
 */
object WatermarkComposer {

    /** Brand credit — the app name, drawn on every stamped photo. */
    const val APP_NAME = "点拍"

    /**
     * @param source the decoded (and already rotated) capture.
     * @param lines ordered text lines, drawn top to bottom so the last line
     * sits in the bottom-left corner.
     */
    fun stamp(source: Bitmap, lines: List<String>): Bitmap {
        // Canvas needs a mutable bitmap, so the copy is requested as mutable ARGB_8888.
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Alpha is set after color because setting color also resets alpha.
            alpha = 200
            // Sizes scale with the image. On a 4000 px wide frame the text is 180 px, the line
            // spacing 252 px and the left margin 160 px.
            textSize = source.width * 0.045f
            // Soft drop shadow keeps the text legible against bright or dark scenes.
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
        }

        val margin = source.width * 0.04f
        val marginY = source.height * 0.04f
        val lineSpacing = paint.textSize * 1.4f
        // This is the first baseline, chosen so the last baseline lands at height minus marginY.
        // Example: 3 lines, height 3000, marginY 120, spacing 252 gives 2376.
        var y = out.height - marginY - (lines.size - 1) * lineSpacing
        for (line in lines) {
            canvas.drawText(line, margin, y, paint)
            y += lineSpacing
        }
        return out
    }
}

/*
 * Decides whether the camera view has held still by shrinking each frame's luma plane to a fixed
 * square thumbnail and comparing it with the previous one. update returns true only after
 * successive frames have differed by less than the threshold for the configured duration. reset
 * forgets the previous thumbnail and the timer, so the next frame starts over.
 */
package com.calririx.app.camera

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

class StabilityTracker {
    private val size = CaptureConfig.STABILITY_THUMB_SIZE
    private var grayA: ByteArray? = null
    private var grayB: ByteArray? = null
    private var previousGray: ByteArray? = null
    private var stableSinceMs = 0L
    /**
     * Mean absolute luma difference per pixel from the last compared pair of frames.
     */
    var lastAvgDiff = 0.0
        private set
    var lastSharpness = 0.0
        private set

    fun update(image: ImageProxy): Boolean {
        if (grayA == null) {
            grayA = ByteArray(size * size)
            grayB = ByteArray(size * size)
        }
        // Alternate between two buffers so the previous thumbnail stays intact.
        val cur = if (previousGray === grayA) grayB!! else grayA!!
        toGrayThumb(image, cur)
        val prev = previousGray
        previousGray = cur
        lastSharpness = 0.0
        // The first frame after construction or reset has nothing to compare against, so it starts
        // the timer and reports unstable.
        return if (prev == null || prev.size != cur.size) {
            stableSinceMs = System.currentTimeMillis()
            false
        } else {
            var diff = 0L
            for (i in cur.indices) {
                diff += kotlin.math.abs((cur[i].toInt() and 0xFF) - (prev[i].toInt() and 0xFF))
            }
            val avgDiff = diff.toDouble() / cur.size
            lastAvgDiff = avgDiff
            val frameStable = avgDiff < CaptureConfig.STABILITY_DIFF_THRESHOLD
            val now = System.currentTimeMillis()
            if (frameStable) {
                if (stableSinceMs == 0L) stableSinceMs = now
            } else {
                // Any moving frame restarts the window; with steady frames at 30 fps, true first
                // comes about 300 ms after the last restart.
                stableSinceMs = now
            }
            (now - stableSinceMs) >= CaptureConfig.STABILITY_DURATION_MS
        }
    }

    fun reset() {
        previousGray = null
        stableSinceMs = 0L
    }

    // Nearest-neighbour downsample of the luma plane into a size x size thumbnail.
    private fun toGrayThumb(image: ImageProxy, out: ByteArray) {
        val plane = image.planes.firstOrNull() ?: return
        val buffer: ByteBuffer = plane.buffer
        val w = image.width
        val h = image.height
        val rowStride = plane.rowStride
        // Example: a 640-wide image gives scaleX 10, so thumbnail column 5 samples pixel 50.
        val scaleX = w.toDouble() / size
        val scaleY = h.toDouble() / size
        for (ty in 0 until size) {
            val py = kotlin.math.min((ty * scaleY).toInt(), h - 1)
            val row = py * rowStride
            for (tx in 0 until size) {
                val px = kotlin.math.min((tx * scaleX).toInt(), w - 1)
                out[ty * size + tx] = buffer.get(row + px)
            }
        }
    }
}

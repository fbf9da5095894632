/*
 * Scores sharpness of a row-major grayscale frame by how widely its edge response varies; flat or
 * blurred images score near zero.
 */
package com.calririx.app.camera

object SharpnessScorer {
    // Variance of the 4-neighbour Laplacian over the interior pixels.
    fun score(gray: ByteArray, w: Int, h: Int): Double {
        if (w < 3 || h < 3) return 0.0
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                // Bytes are masked to 0–255, so each Laplacian lies in -1020..1020 and lap * lap
                // fits in an Int.
                val c = gray[y * w + x].toInt() and 0xFF
                val lap = (gray[y * w + x - 1].toInt() and 0xFF) + (gray[y * w + x + 1].toInt() and 0xFF) +
                    (gray[(y - 1) * w + x].toInt() and 0xFF) + (gray[(y + 1) * w + x].toInt() and 0xFF) - 4 * c
                sum += lap
                sumSq += lap * lap
                n++
            }
        }
        if (n == 0) return 0.0
        val mean = sum / n
        return (sumSq / n) - (mean * mean)
    }
}

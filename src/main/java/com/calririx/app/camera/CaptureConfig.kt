/*
 * Tuning constants for the capture gate and frame analysers: delays in milliseconds, the thumbnail
 * side and image thresholds.
 */
package com.calririx.app.camera

object CaptureConfig {
    const val TIMEOUT_FORCE_CAPTURE = false
    const val SHARPNESS_GATE_ENABLED = false
    val ZOOM_STEPS = floatArrayOf(1.0f, 2.0f)

    const val FOCUS_TIMEOUT_MS = 2500L
    const val FOCUS_CONFIRM_MS = 120L
    const val RESULT_GRACE_MS = 2000L
    const val STABILITY_GRACE_MS = 900L
    const val STABILITY_DURATION_MS = 300L
    const val STABILITY_THUMB_SIZE = 64
    /**
     * Compared with the mean absolute luma difference per thumbnail pixel, on a 0–255 scale.
     */
    const val STABILITY_DIFF_THRESHOLD = 10.0
    const val SHARPNESS_FLOOR = 8.0
    const val CONFIRMATION_DELAY_MS = 120L
    const val COOLDOWN_MS = 1500L
}

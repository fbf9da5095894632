/*
 * Drives tap-to-capture on the main thread: a tap arms the gate and enters FOCUSING, then focus
 * results, stability flags and sharpness scores update shared flags that maybeReady weighs against
 * a cooldown since the last save. When focus has succeeded and the frame is stable, the gate
 * enters READY and, after a short confirm delay, asks the listener to capture. markCapturing and
 * markSaved move it on to CAPTURING and then back to IDLE, with markSaved starting the cooldown.
 * The focus timeout, stability grace, cooldown retry and confirm timers are Handler runnables that
 * cancelPending clears on each tap, capture or reset.
 */
package com.calririx.app.camera

import android.os.Handler
import android.os.Looper
import android.util.Log

class AutoCaptureGate(
    private val listener: Listener
) {
    interface Listener {
        fun onStageChanged(stage: FocusStage)
        fun onRequestCapture()
    }

    companion object {
        private const val TAG = "CalriRix"
        fun isReady(focusSuccess: Boolean, stable: Boolean, sharpEnough: Boolean): Boolean {
            return focusSuccess && stable
        }
    }

    /**
     * Volatile so reads from other threads see the latest stage; writes go only through moveTo.
     */
    @Volatile
    var stage: FocusStage = FocusStage.IDLE
        private set

    /**
     * Bound to the main looper, so every delayed runnable below runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var armed = false
    private var paused = false
    private var focusSuccess = false
    private var stable = false
    private var sharpEnough = false
    /**
     * Zero until the first save, so the cooldown has long elapsed and the first capture is not
     * delayed.
     */
    private var lastSavedAt = 0L
    private var confirmRunnable: Runnable? = null
    private var cooldownRetryRunnable: Runnable? = null
    private var graceRunnable: Runnable? = null
    private var focusTimeoutRunnable: Runnable? = null
    private var tapAt = 0L

    fun onUserTap() {
        // Dropping the timers of an earlier attempt stops a stale confirm or timeout from acting
        // on this one.
        cancelPending()
        armed = true
        focusSuccess = false
        stable = false
        sharpEnough = false
        tapAt = System.currentTimeMillis()
        moveTo(FocusStage.FOCUSING)
        Log.d(TAG, "onUserTap -> FOCUSING")
        scheduleFocusTimeout()
    }

    private fun scheduleFocusTimeout() {
        focusTimeoutRunnable?.let { handler.removeCallbacks(it) }
        focusTimeoutRunnable = Runnable { onFocusTimeout() }
        handler.postDelayed(focusTimeoutRunnable!!, CaptureConfig.FOCUS_TIMEOUT_MS)
    }

    /**
     * Pausing also resets, so inputs are both ignored and cleared; unpausing only clears the flag,
     * and a new tap is needed because reset disarmed the gate.
     */
    fun setPaused(paused: Boolean) {
        this.paused = paused
        if (paused) {
            reset()
        }
    }

    fun onFocusResult(success: Boolean) {
        if (paused || !armed) return
        // Once READY or CAPTURING, late inputs are dropped so they cannot undo a decision already
        // made.
        if (stage == FocusStage.CAPTURING || stage == FocusStage.READY) return
        focusSuccess = success
        Log.d(TAG, "onFocusResult success=$success stage=$stage")
        if (success) {
            // Each success restarts the grace timer.
            scheduleGrace()
        }
        maybeReady()
    }

    fun onStability(stable: Boolean) {
        if (paused || !armed) return
        if (stage == FocusStage.CAPTURING || stage == FocusStage.READY) return
        this.stable = stable
        maybeReady()
    }

    fun onSharpness(score: Double) {
        if (paused || !armed) return
        if (stage == FocusStage.CAPTURING || stage == FocusStage.READY) return
        sharpEnough = score >= CaptureConfig.SHARPNESS_FLOOR
        maybeReady()
    }

    // After a successful focus, treat the frame as stable if stability never arrives in time.
    private fun scheduleGrace() {
        graceRunnable?.let { handler.removeCallbacks(it) }
        graceRunnable = Runnable {
            // Rechecks state when it fires, because a tap, reset or readiness may have happened
            // during the 900 ms wait.
            if (stage == FocusStage.FOCUSING && focusSuccess && !stable) {
                Log.d(TAG, "stability grace expired, fallback ready")
                stable = true
                maybeReady()
            }
        }
        handler.postDelayed(graceRunnable!!, CaptureConfig.STABILITY_GRACE_MS)
    }

    private fun onFocusTimeout() {
        // Only an attempt still FOCUSING 2500 ms after the tap is aborted; entering READY does not
        // cancel this timer, so the stage check is what lets READY proceed.
        if (stage != FocusStage.FOCUSING) return
        Log.d(TAG, "focus timeout, abort -> IDLE")
        reset()
    }

    private fun maybeReady() {
        if (!armed) return
        if (stage != FocusStage.IDLE && stage != FocusStage.FOCUSING) return

        val now = System.currentTimeMillis()
        val shouldReady = focusSuccess && stable
        // Example: saved at t and called at t+500 gives 1500 - 500 = 1000 ms left, so a ready
        // state retries 1000 ms later instead of entering READY.
        val cooldownRemain = CaptureConfig.COOLDOWN_MS - (now - lastSavedAt)
        if (cooldownRemain > 0) {
            // When not yet ready, no retry is scheduled; the next input calls maybeReady again.
            if (shouldReady) {
                Log.d(TAG, "maybeReady: cooldown, retry in ${cooldownRemain}ms")
                scheduleCooldownRetry(cooldownRemain)
            }
            return
        }
        if (!focusSuccess) {
            Log.d(TAG, "maybeReady: focus not ready")
            return
        }
        if (!stable) {
            Log.d(TAG, "maybeReady: not stable")
            return
        }
        moveTo(FocusStage.READY)
        Log.d(TAG, "maybeReady -> READY, confirm in ${CaptureConfig.FOCUS_CONFIRM_MS}ms")
        // The confirm delay leaves room for a tap or reset to cancel the capture; the stage check
        // skips the request if the gate has left READY.
        confirmRunnable = Runnable {
            if (stage == FocusStage.READY) {
                Log.d(TAG, "request capture")
                listener.onRequestCapture()
            }
        }
        handler.postDelayed(confirmRunnable!!, CaptureConfig.FOCUS_CONFIRM_MS)
    }

    private fun scheduleCooldownRetry(remainMs: Long) {
        // At most one retry is pending; the runnable clears the field first so that its own
        // maybeReady call can schedule another.
        if (cooldownRetryRunnable != null) return
        cooldownRetryRunnable = Runnable {
            cooldownRetryRunnable = null
            maybeReady()
        }
        handler.postDelayed(cooldownRetryRunnable!!, remainMs.coerceAtLeast(0L))
    }

    fun markCapturing() {
        cancelPending()
        moveTo(FocusStage.CAPTURING)
        Log.d(TAG, "markCapturing")
    }

    fun markSaved() {
        lastSavedAt = System.currentTimeMillis()
        Log.d(TAG, "markSaved, release to idle")
        reset()
    }

    /**
     * Clears everything except paused and lastSavedAt, so the cooldown survives and only a new tap
     * rearms the gate.
     */
    fun reset() {
        cancelPending()
        armed = false
        focusSuccess = false
        stable = false
        sharpEnough = false
        moveTo(FocusStage.IDLE)
    }

    private fun moveTo(target: FocusStage) {
        // Same-stage moves are no-ops, so the listener hears each change once; a reset while IDLE
        // sends nothing.
        if (stage == target) return
        stage = target
        Log.d(TAG, "stage -> $target")
        listener.onStageChanged(target)
    }

    private fun cancelPending() {
        focusTimeoutRunnable?.let { handler.removeCallbacks(it) }
        confirmRunnable?.let { handler.removeCallbacks(it) }
        graceRunnable?.let { handler.removeCallbacks(it) }
        cooldownRetryRunnable?.let { handler.removeCallbacks(it) }
        focusTimeoutRunnable = null
        confirmRunnable = null
        graceRunnable = null
        cooldownRetryRunnable = null
    }
}

/*
 * Checks, under Robolectric, the timing rules of AutoCaptureGate, the still window of
 * StabilityTracker, the luma range of SharpnessScorer, the watermark lines and failed captures of
 * CaptureRepository, and the low-performance flag of DeviceCapabilities. Gate timers run on the
 * main looper, so the tests move them forward with idleFor. The gate's listener records every
 * stage change and counts capture requests in fields the gate tests then check. The repository
 * reads the shared "settings" preferences whenever its options lambda runs, so a test can change a
 * preference before each call.
 */
package com.calririx.app

import android.app.ActivityManager
import android.net.Uri
import android.os.Looper
import androidx.camera.core.Frame
import androidx.camera.core.ImageCapture
import com.calririx.app.camera.AutoCaptureGate
import com.calririx.app.camera.FocusStage
import com.calririx.app.camera.SharpnessScorer
import com.calririx.app.camera.StabilityTracker
import com.calririx.app.capture.CaptureRepository
import com.calririx.app.capture.WatermarkOptions
import com.calririx.app.device.DeviceCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

/** The rules the jobs rest on: the gate, the tracker, the scorer, the repository and the device flag. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Every stage the gate reports, in order.
     */
    private val stages = mutableListOf<FocusStage>()
    private var requests = 0
    private val gate = AutoCaptureGate(object : AutoCaptureGate.Listener {
        override fun onStageChanged(stage: FocusStage) {
            stages += stage
        }

        override fun onRequestCapture() {
            requests++
        }
    })

    /**
     * Moves the paused main looper's clock forward and runs whatever was posted within that span.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun focusedAndStill() {
        gate.onFocusResult(true)
        gate.onStability(true)
    }

    @Test
    fun gateAbortsAFocusThatTimesOut() {
        gate.onUserTap()
        gate.onFocusResult(false)
        // A failed focus keeps FOCUSING for up to 2499 ms; the 2500th ms turns it back to IDLE.
        idle(2499)
        assertEquals(FocusStage.FOCUSING, gate.stage)
        idle(1)
        assertEquals(listOf(FocusStage.FOCUSING, FocusStage.IDLE), stages)
    }

    @Test
    fun gateTakesAFocusedFrameAsStableAfterTheGrace() {
        gate.onUserTap()
        gate.onFocusResult(true)
        gate.onStability(false)
        // A focused but shaky frame waits 900 ms before READY, and a capture request follows
        // within 120 ms after that.
        idle(899)
        assertEquals(FocusStage.FOCUSING, gate.stage)
        idle(1)
        assertEquals(FocusStage.READY, gate.stage)
        idle(120)
        assertEquals(1, requests)
    }

    @Test
    fun gateDropsResultsWhilePausedAndOnceReady() {
        gate.onUserTap()
        gate.setPaused(true)
        // The tap and results arrive while paused, and none of them moves the stage from IDLE.
        focusedAndStill()
        assertEquals(FocusStage.IDLE, gate.stage)
        gate.setPaused(false)
        gate.onUserTap()
        focusedAndStill()
        // Once READY, a late failed focus result is ignored, so only one request is counted.
        gate.onFocusResult(false)
        idle(120)
        assertEquals(1, requests)
    }

    @Test
    fun markSavedDisarmsAndCoolsDownBeforeTheNextReady() {
        gate.onUserTap()
        focusedAndStill()
        gate.markCapturing()
        gate.markSaved()
        // After markSaved, results without a new tap leave the gate IDLE.
        focusedAndStill()
        assertEquals(FocusStage.IDLE, gate.stage)
        gate.onUserTap()
        focusedAndStill()
        // A new tap holds back READY during a cooldown; both the wall clock and the looper then
        // advance 1500 ms.
        assertEquals(FocusStage.FOCUSING, gate.stage)
        Thread.sleep(1500)
        idle(1500)
        assertEquals(FocusStage.READY, gate.stage)
    }

    /**
     * A 640×480 luma plane with every pixel set to one value.
     */
    private fun frame(luma: Int) = Frame(ByteBuffer.wrap(ByteArray(640 * 480) { luma.toByte() }), 640, 480)

    @Test
    fun trackerNeedsAStillWindowThatMovementRestarts() {
        val tracker = StabilityTracker()
        // Two identical frames taken back to back are not stable yet; they become stable only
        // after about 300 ms of stillness.
        assertFalse(tracker.update(frame(100)))
        assertFalse(tracker.update(frame(100)))
        Thread.sleep(300)
        assertTrue(tracker.update(frame(100)))
        // A brightness jump from 100 to 200 counts as movement and starts the window again.
        assertFalse(tracker.update(frame(200)))
        Thread.sleep(300)
        assertTrue(tracker.update(frame(200)))
    }

    /**
     * An 8×8 plane whose columns 0–3 are dark and columns 4–7 are light, a single vertical edge.
     */
    private fun edge(dark: Int, light: Int) = ByteArray(64) { (if (it % 8 < 4) dark else light).toByte() }

    @Test
    fun scorerReadsLumaFromZeroTo255() {
        // A 2×3 plane and a flat plane both score 0.
        assertEquals(0.0, SharpnessScorer.score(ByteArray(6), 2, 3), 0.0)
        assertEquals(0.0, SharpnessScorer.score(ByteArray(64) { 100 }, 8, 8), 0.0)
        val below = SharpnessScorer.score(edge(100, 116), 8, 8)
        assertTrue(below > 0.0)
        // The step from 120 to 136 scores the same as the step from 100 to 116. Since 136.toByte()
        // is -120, this shows that bytes are read unsigned.
        assertEquals(below, SharpnessScorer.score(edge(120, 136), 8, 8), 1e-9)
    }

    /**
     * The lambda reads prefs, which is declared below it. This works only because the lambda runs
     * after prefs has been initialized.
     */
    private val repository = CaptureRepository(RuntimeEnvironment.getApplication()) { WatermarkOptions.from(prefs) }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0)

    @Suppress("UNCHECKED_CAST")
    private fun lines(options: WatermarkOptions, jpeg: ByteArray?) = CaptureRepository::class.java
        .getDeclaredMethod("assembleWatermarkLines", WatermarkOptions::class.java, ByteArray::class.java)
        .apply { isAccessible = true }.invoke(repository, options, jpeg) as List<String>

    @Test
    fun watermarkLinesCarryTheExifParametersAndFallBackToTheTime() {
        val jpeg = Host.scene().readBytes()
        Host.flatScene()
        // With EXIF available, the second line lists aperture, exposure time, ISO and focal
        // length, separated by ideographic spaces.
        assertEquals(listOf("点拍", "f/1.8　1/250　ISO100　26mm"), lines(WatermarkOptions(true, false, true, false, false, ""), jpeg))
        // The custom text is trimmed, so " 东门 " becomes "东门".
        assertEquals(listOf("点拍", "东门"), lines(WatermarkOptions(true, false, false, false, true, " 东门 "), null))
        val blank = lines(WatermarkOptions(true, false, true, false, true, "  "), null)
        assertEquals(2, blank.size)
        // With blank text and no JPEG, the second line falls back to a yyyy-MM-dd HH:mm:ss time.
        assertTrue(blank[1].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun aFailedCaptureGivesNullOnBothPaths() {
        val results = mutableListOf<Uri?>()
        for (watermark in listOf(false, true)) {
            // The commit is synchronous, so the next takePicture already sees the new watermark
            // setting.
            prefs.edit().putBoolean(WatermarkOptions.PREF_ENABLED, watermark).commit()
            // This ImageCapture is never bound to a camera, so every capture fails.
            repository.takePicture(ImageCapture.Builder().build()) { results += it }
        }
        Host.run(500)
        assertEquals(listOf<Uri?>(null, null), results)
    }

    @Test
    fun deviceIsLowUnderTwoGigabytesOrWithFourCoresOrFewer() {
        val app = RuntimeEnvironment.getApplication()
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // 2047 MiB is 2,146,435,072 bytes, which is under 2 GiB and so counts as low.
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2047L shl 20 })
        assertTrue(DeviceCapabilities.snapshot(app).lowPerformance)
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2048L shl 20 })
        // At exactly 2048 MiB, only the core count decides the flag.
        assertEquals(Runtime.getRuntime().availableProcessors() <= 4, DeviceCapabilities.snapshot(app).lowPerformance)
    }
}

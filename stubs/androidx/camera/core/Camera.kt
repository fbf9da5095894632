// Stand-in for CameraX core (androidx.camera:camera-core, which no registry here serves): a plain
// camera device with only the members this app calls. It sees a still scene, the JPEG file named
// by the system property calririx.camera.scene, else a plain grey frame.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class CameraSelector private constructor(internal val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
    }
}

abstract class UseCase internal constructor()

/** A point of the frame, each axis from 0 to 1. */
class MeteringPoint internal constructor(internal val x: Float, internal val y: Float)

class MeteringPointFactory internal constructor(private val convert: (Float, Float) -> MeteringPoint) {
    fun createPoint(x: Float, y: Float): MeteringPoint = convert(x, y)
}

class FocusMeteringAction private constructor(internal val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)

class CameraControl internal constructor(private val camera: Camera) {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        camera.zoom = ratio
        return ResolvableFuture.create<Void>().apply { set(null) }
    }

    /** The lens settles after a moment: it locks on detail and fails on a flat patch. */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> {
        val future = ResolvableFuture.create<FocusMeteringResult>()
        camera.handler.postDelayed({
            future.set(FocusMeteringResult(camera.hasDetailAt(action.point.x, action.point.y)))
        }, 300L)
        return future
    }
}

/**
 * The bound camera. While started it feeds the preview and the analyzer on the main looper; the
 * frame it sees is the scene cut to the aspect ratio, zoomed into the middle, mirrored on the front lens.
 */
class Camera internal constructor(selector: CameraSelector, private val useCases: List<UseCase>) {
    val cameraControl = CameraControl(this)
    internal val handler = Handler(Looper.getMainLooper())
    private val front = selector.front
    private val sceneJpeg = System.getProperty("calririx.camera.scene")?.let { File(it).readBytes() }
    private val scene = sceneJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    private val ratio = useCases.filterIsInstance<Preview>().firstOrNull()?.ratio ?: AspectRatio.RATIO_4_3
    private val frames = HashMap<Pair<Int, Float>, Bitmap>()
    private val lumas = HashMap<Float, Luma>()
    @Volatile internal var zoom = 1f
    private var running = false
    private val tick = object : Runnable {
        override fun run() {
            for (useCase in useCases) {
                if (useCase is Preview) useCase.show(frame(ratio))
                if (useCase is ImageAnalysis) useCase.offer(luma())
            }
            handler.postDelayed(this, 100L)
        }
    }

    init {
        useCases.filterIsInstance<ImageCapture>().forEach { it.camera = this }
    }

    internal fun start() {
        if (!running) handler.post(tick)
        running = true
    }

    internal fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    internal fun close() {
        stop()
        useCases.filterIsInstance<ImageCapture>().forEach { if (it.camera === this) it.camera = null }
    }

    @Synchronized
    internal fun frame(ratio: Int): Bitmap = frames.getOrPut(ratio to zoom) {
        val long = if (ratio == AspectRatio.RATIO_16_9) 16f / 9f else 4f / 3f
        val target = if (scene.height > scene.width) 1f / long else long
        var w = scene.width
        var h = scene.height
        if (w.toFloat() / h > target) w = (h * target).toInt() else h = (w / target).toInt()
        w = (w / zoom).toInt()
        h = (h / zoom).toInt()
        val m = Matrix().apply { setScale(if (front) -zoom else zoom, zoom) }
        Bitmap.createBitmap(scene, (scene.width - w) / 2, (scene.height - h) / 2, w, h, m, true)
    }

    /** The luma plane that ImageAnalysis hands out, at most 640 pixels on the long side. */
    @Synchronized
    internal fun luma(): Luma = lumas.getOrPut(zoom) {
        val frame = frame(ratio)
        val scale = minOf(1f, 640f / maxOf(frame.width, frame.height))
        val small = Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true)
        val pixels = IntArray(small.width * small.height)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        Luma(ByteArray(pixels.size) {
            val p = pixels[it]
            ((Color.red(p) * 77 + Color.green(p) * 150 + Color.blue(p) * 29) shr 8).toByte()
        }, small.width, small.height)
    }

    internal fun hasDetailAt(x: Float, y: Float): Boolean {
        val luma = luma()
        val cx = (x * luma.width).toInt()
        val cy = (y * luma.height).toInt()
        val r = luma.width / 12
        var lo = 255
        var hi = 0
        for (py in (cy - r).coerceAtLeast(0)..(cy + r).coerceAtMost(luma.height - 1)) {
            for (px in (cx - r).coerceAtLeast(0)..(cx + r).coerceAtMost(luma.width - 1)) {
                val v = luma.bytes[py * luma.width + px].toInt() and 0xFF
                lo = minOf(lo, v)
                hi = maxOf(hi, v)
            }
        }
        return hi - lo > 16
    }

    /** The JPEG of one shot, with the scene's EXIF; the flash lights it when on, or when auto on a dark scene. */
    internal fun capture(ratio: Int, flashMode: Int): Pair<ByteArray, Bitmap> {
        var shot = frame(ratio)
        val luma = luma()
        val dark = luma.bytes.sumOf { it.toLong() and 0xFF } < 64L * luma.bytes.size
        if (flashMode == ImageCapture.FLASH_MODE_ON || flashMode == ImageCapture.FLASH_MODE_AUTO && dark) {
            val lit = Bitmap.createBitmap(shot.width, shot.height, Bitmap.Config.ARGB_8888)
            Canvas(lit).drawBitmap(shot, 0f, 0f, Paint().apply { colorFilter = LightingColorFilter(0xFFFFFF, 0x404040) })
            shot = lit
        }
        val out = ByteArrayOutputStream()
        shot.compress(Bitmap.CompressFormat.JPEG, 95, out)
        return withExif(out.toByteArray()) to shot
    }

    // Puts the scene's APP1 (EXIF) segment right after the new JPEG's start marker.
    private fun withExif(jpeg: ByteArray): ByteArray {
        val from = sceneJpeg ?: return jpeg
        var i = 2
        while (i + 4 <= from.size && from[i] == 0xFF.toByte()) {
            val end = i + 2 + (((from[i + 2].toInt() and 0xFF) shl 8) or (from[i + 3].toInt() and 0xFF))
            if (from[i + 1] == 0xE1.toByte()) return jpeg.copyOfRange(0, 2) + from.copyOfRange(i, end) + jpeg.copyOfRange(2, jpeg.size)
            i = end
        }
        return jpeg
    }

    internal class Luma(val bytes: ByteArray, val width: Int, val height: Int)
}

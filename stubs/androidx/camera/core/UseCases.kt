// Stand-in for CameraX core (androidx.camera:camera-core, which no registry here serves): the use
// cases this app binds, fed by the stand-in Camera, with only the members the app calls.
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }

    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    val imageInfo: ImageInfo

    /** Decodes a capture's JPEG. */
    fun toBitmap(): Bitmap

    override fun close()
}

internal class Frame(
    buffer: ByteBuffer,
    override val width: Int,
    override val height: Int,
    private val onClose: () -> Unit = {},
) : ImageProxy {
    override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
        override val buffer = buffer
        // The row stride equals the width here, so rows have no padding. Real camera planes can
        // have a rowStride larger than the width.
        override val rowStride = width
    })
    override val imageInfo = object : ImageInfo {
        // Rotation is fixed at 0 in this stub, whereas CameraX reports the rotation needed for the
        // target orientation.
        override val rotationDegrees = 0
    }

    override fun toBitmap(): Bitmap {
        val bytes = planes[0].buffer.duplicate().apply { rewind() }.let { b -> ByteArray(b.remaining()).also { b.get(it) } }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    override fun close() = onClose()
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class Preview private constructor(internal val ratio: Int) : UseCase() {
    /** In this stand-in the surface is handed each new frame to show. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(frame: Bitmap)
    }

    private var provider: SurfaceProvider? = null
    private var shown: Bitmap? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
    }

    internal fun show(frame: Bitmap) {
        if (frame === shown) return
        shown = frame
        provider?.onSurfaceRequested(frame)
    }

    class Builder {
        private var ratio = AspectRatio.RATIO_4_3
        fun setTargetAspectRatio(aspectRatio: Int) = apply { ratio = aspectRatio }
        fun build() = Preview(ratio)
    }
}

/** Hands the analyzer one frame at a time: the next comes once the last is closed. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val idle = AtomicBoolean(true)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun offer(luma: Camera.Luma) {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        // A frame offered while the last one is still open is dropped here. CameraX's default
        // strategy instead keeps the latest frame and delivers it after the close.
        if (!idle.compareAndSet(true, false)) return
        val image = Frame(ByteBuffer.wrap(luma.bytes).asReadOnlyBuffer(), luma.width, luma.height) { idle.set(true) }
        executor.execute { analyzer.analyze(image) }
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

class ImageCapture private constructor(private val ratio: Int, var flashMode: Int) : UseCase() {
    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }

    @Volatile internal var camera: Camera? = null

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class OutputFileOptions private constructor(
        internal val resolver: ContentResolver,
        internal val collection: Uri,
        internal val values: ContentValues,
    ) {
        class Builder(private val resolver: ContentResolver, private val collection: Uri, private val values: ContentValues) {
            fun build() = OutputFileOptions(resolver, collection, values)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        shoot(executor, callback::onError) { jpeg, shot ->
            executor.execute { callback.onCaptureSuccess(Frame(ByteBuffer.wrap(jpeg), shot.width, shot.height)) }
        }
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        shoot(executor, callback::onError) { jpeg, _ ->
            val uri = options.resolver.insert(options.collection, options.values) ?: throw IOException("insert refused")
            (options.resolver.openOutputStream(uri) ?: throw IOException("no stream for $uri")).use { it.write(jpeg) }
            executor.execute { callback.onImageSaved(OutputFileResults(uri)) }
        }
    }

    // The shot is taken on the camera's own thread; a failure reaches onError on the executor.
    private fun shoot(executor: Executor, onError: (ImageCaptureException) -> Unit, deliver: (ByteArray, Bitmap) -> Unit) {
        val camera = camera
        thread(name = "camera-capture") {
            try {
                val (jpeg, shot) = camera?.capture(ratio, flashMode) ?: throw IllegalStateException("camera not bound")
                deliver(jpeg, shot)
            } catch (e: Exception) {
                executor.execute { onError(ImageCaptureException(e.message ?: "capture failed", e)) }
            }
        }
    }

    class Builder {
        private var ratio = AspectRatio.RATIO_4_3
        private var flashMode = FLASH_MODE_OFF
        fun setTargetAspectRatio(aspectRatio: Int) = apply { ratio = aspectRatio }
        fun setFlashMode(flashMode: Int) = apply { this.flashMode = flashMode }
        fun build() = ImageCapture(ratio, flashMode)
    }
}

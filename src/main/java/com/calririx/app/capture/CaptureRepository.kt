package com.calririx.app.capture

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Bridges CameraX photo capture into a watermark-stamped image saved to
 * MediaStore.
 *
 * Two paths, per the user's toggle:
 *   • Watermark OFF → direct [ImageCapture.takePicture] to MediaStore. No
 *     per-capture bitmap work.
 *   • Watermark ON → [ImageCapture.takePicture] to an in-memory callback, then
 *     decode → rotate → stamp (EXIF + time + location + custom text) → persist.
 *     This re-encodes every shot.
 *
 * Stateless across calls; the [optionsProvider] is read at capture time so a
 * toggle flip takes effect on the very next shot.
 */
class CaptureRepository(
    private val context: Context,
    private val optionsProvider: () -> WatermarkOptions,
) {

    // A new formatter per name: the main thread and the watermark worker may both name a photo at once.
    private val stampFormat get() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
    private val fullStampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    // Watermark compositing and its MediaStore write run off the main thread.
    // The callback always fires on the main executor.
    private val watermarkExecutor: Executor = Executors.newSingleThreadExecutor()
    private val mainExecutor = ContextCompat.getMainExecutor(context)

    /**
     * Trigger a single capture. [onResult] receives the saved [Uri], or null on
     * failure. Always invoked on the main thread.
     */
    fun takePicture(imageCapture: ImageCapture, onResult: (Uri?) -> Unit) {
        // Options are read once here to pick the path, and again after capture, so a change made
        // mid-capture alters the lines but not the path.
        if (optionsProvider().enabled) captureWithWatermark(imageCapture, onResult)
        else captureDirect(imageCapture, onResult)
    }

    private fun captureDirect(imageCapture: ImageCapture, onResult: (Uri?) -> Unit) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "CalriRix_${stampFormat.format(Date())}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CalriRix")
        }
        val outputOptions = ImageCapture.OutputFileOptions.Builder(
            context.contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ).build()
        // Delivering on mainExecutor means onResult already runs on the main thread, with no extra
        // hop.
        imageCapture.takePicture(outputOptions, mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    onResult(results.savedUri)
                }

                override fun onError(exception: ImageCaptureException) {
                    onResult(null)
                }
            },
        )
    }

    private fun captureWithWatermark(imageCapture: ImageCapture, onResult: (Uri?) -> Unit) {
        // The single worker thread handles watermarked shots one at a time, in capture order.
        imageCapture.takePicture(watermarkExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    var source: Bitmap? = null
                    var rotated: Bitmap? = null
                    var stamped: Bitmap? = null
                    var uri: Uri? = null
                    var failed = false
                    try {
                        // A null result only drops the camera-parameters line; the shot is still
                        // stamped and saved.
                        val jpegBytes = readJpegBytes(image)
                        source = image.toBitmap()
                        rotated = applyRotation(source, image.imageInfo.rotationDegrees)
                        val opts = optionsProvider()
                        val lines = assembleWatermarkLines(opts, jpegBytes)
                        stamped = WatermarkComposer.stamp(rotated, lines)
                        // The file name uses the save time, not the moment the shutter fired.
                        uri = persistBitmap(stamped, System.currentTimeMillis())
                    } catch (_: Throwable) {
                        // Any throwable, out-of-memory included, ends in a null result; cleanup
                        // still runs in finally.
                        failed = true
                    } finally {
                        // stamp() returns a copy; the originals are safe to free.
                        // Guard against identity aliasing (applyRotation may
                        // return `source` unchanged at 0°).
                        if (stamped === rotated || stamped === source) stamped = null
                        stamped?.recycle()
                        // At 0° or when rotation fails, rotated is the same object as source,
                        // which is freed on the next line.
                        if (rotated !== source) rotated?.recycle()
                        source?.recycle()
                        // The proxy is closed on every path, success or failure, so its buffer
                        // goes back to CameraX.
                        image.close()
                    }
                    val finalUri = if (failed) null else uri
                    // Hops back to the main thread to keep the contract of takePicture.
                    mainExecutor.execute { onResult(finalUri) }
                }

                override fun onError(exception: ImageCaptureException) {
                    mainExecutor.execute { onResult(null) }
                }
            },
        )
    }

    /** Copies the primary plane's bytes out for EXIF parsing. */
    private fun readJpegBytes(image: ImageProxy): ByteArray? = try {
        // For a JPEG capture the first plane holds the whole encoded file, EXIF block included.
        val buffer = image.planes[0].buffer
        ByteArray(buffer.remaining()).also { buffer.get(it) }
    } catch (_: Throwable) {
        null
    }

    private fun assembleWatermarkLines(opts: WatermarkOptions, jpegBytes: ByteArray?): List<String> {
        val now = fullStampFormat.format(Date())
        // 点拍 is the signature credit — always present, independent of toggles.
        // Time defaults on as a secondary line when nothing else is wanted.
        val lines = mutableListOf(WatermarkComposer.APP_NAME)
        if (opts.showTime) lines += now
        if (opts.showParams) formatExifParams(jpegBytes)?.let { lines += it }
        if (opts.showLocation) lastLocationLine()?.let { lines += it }
        // Blank custom text adds no line; other text is added trimmed.
        if (opts.showCustom && opts.customText.isNotBlank()) lines += opts.customText.trim()
        // Only the brand credit would otherwise remain — keep a timestamp too.
        if (lines.size == 1) lines += now
        return lines
    }

    private fun formatExifParams(jpegBytes: ByteArray?): String? {
        if (jpegBytes == null) return null
        return try {
            val exif = ExifInterface(ByteArrayInputStream(jpegBytes))
            val parts = mutableListOf<String>()
            val fNumber = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, Double.NaN)
            // The NaN default tells a missing tag apart from a real value.
            if (!fNumber.isNaN()) parts += "f/${String.format(Locale.US, "%.1f", fNumber)}"
            val exposure = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, Double.NaN)
            if (!exposure.isNaN()) parts += formatExposure(exposure)
            // A default of 0 means the tag is absent, so ISO 0 is never shown.
            val iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0)
            if (iso > 0) parts += "ISO$iso"
            val focal = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN)
            if (!focal.isNaN()) parts += "${String.format(Locale.US, "%.0f", focal)}mm"
            // Parts are joined with an ideographic (full-width) space.
            if (parts.isEmpty()) null else parts.joinToString("　")
        } catch (_: Throwable) {
            null
        }
    }

    /** 1/500 style for sub-second shutters, 2.0s style for longer ones. */
    private fun formatExposure(seconds: Double): String = when {
        // A non-positive value gives an empty string, which still takes a slot in the joined line.
        seconds <= 0.0 -> ""
        // Example: 0.004 s gives "1/250"; 0.003 s rounds to "1/333".
        seconds < 1.0 -> "1/${Math.round(1.0 / seconds)}"
        else -> "${String.format(Locale.US, "%.1f", seconds)}s"
    }

    @Suppress("MissingPermission")
    private fun lastLocationLine(): String? = try {
        // Reads the cheap cached fix only — never requests a live update, so
        // location permission absence degrades gracefully to null.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Takes the first enabled provider, whatever its accuracy; if none is enabled the result
        // is null.
        val provider = lm?.getProviders(true)?.firstOrNull()
        val location = provider?.let { lm.getLastKnownLocation(it) }
        // Five decimals is about one metre; Locale.US keeps the dot as the decimal separator.
        location?.let { String.format(Locale.US, "%.5f, %.5f", it.latitude, it.longitude) }
    } catch (_: Throwable) {
        null
    }

    private fun persistBitmap(bitmap: Bitmap, timeMillis: Long): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "CalriRix_${stampFormat.format(Date(timeMillis))}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CalriRix")
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        // An unavailable stream or a failed compress both count as a failed write.
        val wrote = try {
            context.contentResolver.openOutputStream(uri)?.use { os ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)
            } ?: false
        } catch (_: Throwable) {
            false
        }
        if (!wrote) {
            // Don't leave an empty/truncated MediaStore row behind on a write
            // failure.
            context.contentResolver.delete(uri, null, null)
            return null
        }
        return uri
    }

    /**
     * Rotate so stored pixels read upright.
     */
    private fun applyRotation(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        // Creating the rotated copy can throw; fall back to the unrotated frame
        // rather than aborting the whole shot.
        return try {
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            // At 90° or 270° createBitmap swaps width and height; the true flag turns on filtered
            // resampling.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (_: Throwable) {
            bitmap
        }
    }
}

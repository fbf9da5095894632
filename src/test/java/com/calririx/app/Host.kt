package com.calririx.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The host's part, which a device does for the app: the media store, the launch and the passing of time. */
object Host {
    /** Registers the media store and launches the manifest's launcher activity through its lifecycle. */
    fun launch(cameraGranted: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        media = Robolectric.setupContentProvider(MediaStore::class.java, "media")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    lateinit var media: MediaStore

    /** Points the camera at a scene of our own: a 640x480 dark-to-light ramp, camera parameters in its EXIF. */
    fun scene(): File {
        val pixels = IntArray(640 * 480) { (it % 640 * 255 / 640).let { v -> Color.rgb(v, v, v) } }
        val file = File.createTempFile("scene", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_F_NUMBER, "1.8")
            setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004")
            setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "100")
            setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "26/1")
            saveAttributes()
        }
        System.setProperty("calririx.camera.scene", file.path)
        return file
    }

    /** Back to the camera's plain flat frame. */
    fun flatScene() = System.clearProperty("calririx.camera.scene")

    /** The system's permission dialog, answered as the user would. */
    fun answerPermissions(activity: MainActivity, grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) 0 else -1 }))
    }

    private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    /** A finger's tap at a point of the window. */
    fun tap(activity: MainActivity, x: Float, y: Float) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
        }
    }

    /** Lets the main looper and the clock run for a while, as the camera's threads do in real time. */
    fun run(millis: Long) {
        repeat((millis / 20).toInt()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Stands in for the system's media provider: rows in memory, each photo a file in the cache. */
    class MediaStore : ContentProvider() {
        val rows = LinkedHashMap<Long, ContentValues>()
        private var nextId = 1L

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows[nextId] = ContentValues(values)
            return ContentUris.withAppendedId(uri, nextId++)
        }

        fun file(uri: Uri) = File(context!!.cacheDir, "media-${ContentUris.parseId(uri)}.jpg")

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
            file(uri).delete()
            return if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
        }

        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null

        override fun getType(uri: Uri) = "image/jpeg"

        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}

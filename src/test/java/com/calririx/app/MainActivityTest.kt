package com.calririx.app

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import com.calririx.app.camera.StabilityTracker
import com.calririx.app.capture.WatermarkOptions
import com.calririx.app.ui.FocusOverlayView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs of the camera screen, each run as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun flatScene() {
        Host.flatScene()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun MainActivity.preview() =
        ((findViewById<ViewGroup>(R.id.previewView)!!.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap

    private fun Bitmap.luma(x: Int, y: Int) = Color.red(getPixel(x, y))

    /** Taps on the ramp, waits for the photo and gives its Uri. */
    private fun MainActivity.shoot(wait: Long = 2500): Uri {
        Host.tap(this, 100f, 240f)
        Host.run(wait)
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Host.media.rows.keys.last())
    }

    @Test
    fun startShowsTheSceneAndHandsItsFramesToTheApp() {
        Host.scene()
        val activity = Host.launch()
        Host.run(1000)
        val frame = activity.preview()
        assertEquals(640, frame.width)
        assertTrue(frame.luma(600, 240) > frame.luma(40, 240) + 150)
        val tracker = MainActivity::class.java.getDeclaredField("tracker").apply { isAccessible = true }.get(activity)
        val thumb = StabilityTracker::class.java.getDeclaredField("previousGray").apply { isAccessible = true }.get(tracker) as ByteArray
        assertTrue(thumb[0].toInt() and 0xFF < 20 && thumb[63].toInt() and 0xFF > 200)
    }

    @Test
    fun refusedCameraShowsTheRationaleWhoseButtonAsksAgain() {
        val activity = Host.launch(cameraGranted = false)
        Host.answerPermissions(activity, grant = false)
        val rationale = dialog()
        assertEquals(activity.getString(R.string.permission_camera_rationale), rationale.findViewById<TextView>(android.R.id.message)!!.text)
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.run(20)
        Host.answerPermissions(activity, grant = true)
        Host.run(20)
        assertEquals("IDLE", activity.text(R.id.statusText))
    }

    @Test
    fun tapOnDetailFocusesAndSavesThePhotoToMediaStore() {
        Host.scene()
        val activity = Host.launch()
        val uri = activity.shoot()
        val row = Host.media.rows.values.single()
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("CalriRix_\\d{8}_\\d{6}\\.jpg")))
        assertEquals("Pictures/CalriRix", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(640, BitmapFactory.decodeFile(Host.media.file(uri).path).width)
        assertNotNull(activity.findViewById<ImageView>(R.id.lastThumb)!!.drawable)
        assertEquals("IDLE", activity.text(R.id.statusText))
    }

    @Test
    fun tapOnFlatFrameShowsTheRedBoxAndGoesIdle() {
        val activity = Host.launch()
        Host.tap(activity, 100f, 240f)
        Host.run(400)
        assertEquals("FOCUSING", activity.text(R.id.statusText))
        Host.run(2300)
        assertEquals("IDLE", activity.text(R.id.statusText))
        val overlay = activity.findViewById<FocusOverlayView>(R.id.focusOverlay)!!
        val drawn = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(drawn))
        assertEquals(Color.RED, drawn.getPixel(64, 240) or Color.BLACK)
        assertTrue(Host.media.rows.isEmpty())
    }

    @Test
    fun watermarkSettingsAreKeptAndStampTheNextPhoto() {
        val scene = Host.scene()
        val activity = Host.launch()
        activity.click(R.id.settingsButton)
        val settings = dialog()
        settings.listView.performItemClick(null, 0, 0L)
        settings.listView.performItemClick(null, 4, 0L)
        (settings.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("东门")
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.run(20)
        assertEquals(activity.getString(R.string.watermark_on), toast())
        assertEquals(WatermarkOptions(true, true, false, false, true, "东门"),
            WatermarkOptions.from(activity.getSharedPreferences("settings", 0)))
        val photo = BitmapFactory.decodeFile(Host.media.file(activity.shoot(3000)).path)
        val original = BitmapFactory.decodeFile(scene.path)
        val stamped = (0 until 320).count { x -> (400 until 470).any { y -> photo.luma(x, y) - original.luma(x, y) > 60 } }
        assertTrue(stamped > 50)
    }

    /** Presses the button before any photo (gallery_empty), then takes one and gives its Uri. */
    private fun MainActivity.emptyThenShoot(button: Int): Uri {
        click(button)
        assertEquals(getString(R.string.gallery_empty), toast())
        return shoot()
    }

    @Test
    fun lastPhotoOpensAPreviewThatSharesAndDeletes() {
        Host.scene()
        val activity = Host.launch()
        val uri = activity.emptyThenShoot(R.id.lastThumb)
        activity.click(R.id.lastThumb)
        val preview = dialog()
        assertNotNull(preview.findViewById<ImageView>(R.id.photoView)!!.drawable)
        preview.findViewById<View>(R.id.shareButton)!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        preview.findViewById<View>(R.id.deleteButton)!!.performClick()
        assertTrue(Host.media.rows.isEmpty())
        assertEquals(activity.getString(R.string.photo_deleted), toast())
        assertNull(activity.findViewById<ImageView>(R.id.lastThumb)!!.drawable)
    }

    @Test
    fun galleryOpensTheLastPhotoInTheViewer() {
        Host.scene()
        val activity = Host.launch()
        val uri = activity.emptyThenShoot(R.id.galleryButton)
        activity.click(R.id.galleryButton)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
    }

    @Test
    fun flashGridLensAndZoomTakeEffect() {
        Host.scene()
        val activity = Host.launch()
        Host.run(300)
        activity.click(R.id.flashButton)
        val capture = MainActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.get(activity) as ImageCapture
        assertEquals(ImageCapture.FLASH_MODE_ON, capture.flashMode)
        assertEquals(activity.getString(R.string.flash_on), activity.text(R.id.flashButton))
        activity.click(R.id.gridButton)
        assertTrue(activity.findViewById<FocusOverlayView>(R.id.focusOverlay)!!.gridEnabled)
        assertEquals(activity.getString(R.string.grid_on), activity.text(R.id.gridButton))
        assertEquals(64, activity.preview().luma(160, 240), 3)
        activity.click(R.id.zoomButton)
        Host.run(300)
        assertEquals(96, activity.preview().luma(160, 240), 3)
        assertEquals("2.0x", activity.text(R.id.zoomButton))
        activity.click(R.id.switchLensButton)
        Host.run(300)
        assertEquals(159, activity.preview().luma(160, 240), 3)
    }

    private fun assertEquals(expected: Int, actual: Int, delta: Int) = assertTrue("$actual not near $expected", Math.abs(expected - actual) <= delta)

    @Test
    fun ratioSixteenByNineShapesTheNextPhoto() {
        Host.scene()
        val activity = Host.launch()
        activity.click(R.id.ratioButton)
        assertEquals("16:9", activity.text(R.id.ratioButton))
        val photo = BitmapFactory.decodeFile(Host.media.file(activity.shoot()).path)
        assertEquals(640 to 360, photo.width to photo.height)
    }

    @Test
    fun selfTimerDelaysTheCaptureAndANewTapCancelsIt() {
        Host.scene()
        val activity = Host.launch()
        activity.click(R.id.timerButton)
        assertEquals("3s", activity.text(R.id.timerButton))
        Host.tap(activity, 100f, 240f)
        Host.run(1500)
        assertTrue(activity.text(R.id.statusText) in setOf("3s", "2s"))
        Host.tap(activity, 100f, 240f)
        Host.run(2500)
        assertTrue(Host.media.rows.isEmpty())
        Host.run(3000)
        assertEquals(1, Host.media.rows.size)
    }

    @Test
    fun infoShowsTheDeviceAndTheVersion() {
        val activity = Host.launch()
        activity.click(R.id.infoButton)
        val info = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(info.contains("CPU 核心：" + Runtime.getRuntime().availableProcessors()))
        assertTrue(info.contains("版本：1.0"))
        assertEquals(activity.getString(R.string.update_check), dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
    }
}

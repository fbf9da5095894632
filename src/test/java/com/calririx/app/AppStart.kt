package com.calririx.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (README): Robolectric hosts the app. The user grants the camera, the app opens from its
 * manifest and runs a few seconds; then the status text is printed and the window saved as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Host.launch()
        Host.run(3000)
        println("statusText: " + activity.findViewById<TextView>(R.id.statusText)!!.text)
        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        val png = File("target/calririx-start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: " + png.absolutePath)
    }
}

// Stand-in for CameraX view (androidx.camera:camera-view, which no registry here serves): shows the
// stand-in camera's frames, filling the view, and maps taps to points of the frame.
package androidx.camera.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { frame -> image.setImageBitmap(frame) }

    val meteringPointFactory = MeteringPointFactory { x, y ->
        val frame = (image.drawable as? BitmapDrawable)?.bitmap
        val p = floatArrayOf(x, y)
        Matrix().also { image.imageMatrix.invert(it) }.mapPoints(p)
        if (frame == null) MeteringPoint(0.5f, 0.5f) else MeteringPoint(p[0] / frame.width, p[1] / frame.height)
    }
}

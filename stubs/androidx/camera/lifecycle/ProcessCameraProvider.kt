// Stand-in for CameraX lifecycle (androidx.camera:camera-lifecycle, which no registry here serves):
// binds the stand-in camera of androidx.camera.core to a lifecycle; it runs while that is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private var unbind: (() -> Unit)? = null

    /** One camera at a time: binding replaces what was bound. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        val camera = Camera(cameraSelector, useCases.toList())
        val lifecycle = lifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, _ ->
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) camera.start() else camera.stop()
        }
        lifecycle.addObserver(observer)
        unbind = {
            lifecycle.removeObserver(observer)
            camera.close()
        }
        return camera
    }

    fun unbindAll() {
        unbind?.invoke()
        unbind = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}

/*
 * Stand-in for the camera device, which Robolectric does not have: on the test class path this
 * class takes the place of CameraX's ProcessCameraProvider, with only the members ScanScreen calls.
 * It keeps the use cases that are bound and hands them to ScanCamera, which shows them frames.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.lorvetro.mobile.stubs.camera.ScanCamera

class ProcessCameraProvider private constructor() {
    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        ScanCamera.bound.addAll(useCases)
        return java.lang.reflect.Proxy.newProxyInstance(Camera::class.java.classLoader, arrayOf(Camera::class.java)) { _, method, _ ->
            throw UnsupportedOperationException("stand-in camera: ${method.name}")
        } as Camera
    }

    fun unbindAll() = ScanCamera.bound.clear()
}

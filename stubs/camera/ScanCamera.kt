/*
 * Stand-in for the camera device (see ProcessCameraProvider.kt here): show(text) draws the text as
 * a QR code with ZXing's encoder, makes a YUV_420_888 frame of it (with row padding, as real
 * sensors give) and hands it to the analyzer of each bound ImageAnalysis, on that analyzer's executor.
 */
package com.lorvetro.mobile.stubs.camera

import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

object ScanCamera {
    val bound: MutableList<UseCase> = CopyOnWriteArrayList()

    /** A frame that shows [text] as a QR code; [closed] reports whether the frame was closed. */
    class Frame(val image: ImageProxy, private val closedFlag: BooleanArray) {
        val closed: Boolean get() = closedFlag[0]
    }

    fun frame(text: String, format: Int = ImageFormat.YUV_420_888, rowPadding: Int = 16, size: Int = 240): Frame {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val stride = size + rowPadding
        val luma = ByteArray(stride * size) { i ->
            val x = i % stride
            val y = i / stride
            if (x < size && matrix[x, y]) 0 else 255.toByte()
        }
        val chroma = ByteArray((size / 2) * (size / 2)) { 128.toByte() }
        val planes = arrayOf(plane(luma, stride, 1), plane(chroma, size / 2, 1), plane(chroma.copyOf(), size / 2, 1))
        val closed = BooleanArray(1)
        val image = Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy::class.java)) { proxy, method, _ ->
            when (method.name) {
                "getFormat" -> format
                "getWidth", "getHeight" -> size
                "getPlanes" -> planes
                "close" -> { closed[0] = true; null }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> false
                "toString" -> "ScanCamera frame of \"$text\""
                else -> throw UnsupportedOperationException("stand-in frame: ${method.name}")
            }
        } as ImageProxy
        return Frame(image, closed)
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int): ImageProxy.PlaneProxy =
        Proxy.newProxyInstance(ImageProxy.PlaneProxy::class.java.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getBuffer" -> ByteBuffer.wrap(bytes)
                "getRowStride" -> rowStride
                "getPixelStride" -> pixelStride
                else -> throw UnsupportedOperationException("stand-in plane: ${method.name}")
            }
        } as ImageProxy.PlaneProxy

    /** Shows [text] to every bound ImageAnalysis; returns how many analyzers got the frame. */
    fun show(text: String): Int {
        var delivered = 0
        bound.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            // ImageAnalysis keeps the analyzer and executor it was given.
            val analyzer = field(analysis, "mSubscribedAnalyzer") as? ImageAnalysis.Analyzer ?: return@forEach
            val executor = field(analysis, "mSubscribedAnalyzerExecutor") as? Executor ?: Executor { it.run() }
            val frame = frame(text).image
            executor.execute { analyzer.analyze(frame) }
            delivered++
        }
        return delivered
    }

    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            runCatching { return type.getDeclaredField(name).apply { isAccessible = true }.get(target) }
            type = type.superclass
        }
        return null
    }
}

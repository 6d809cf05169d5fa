/*
 * Decodes barcodes from CameraX frames by copying each frame's luminance plane into a tightly
 * packed width-by-height array, binarising it and passing it to a ZXing reader limited to five
 * formats. After a successful read, an atomic timestamp makes later frames be ignored for 1.2
 * seconds. Every frame is closed and the reader is reset in a finally block, whichever path the
 * analysis takes.
 */
package com.lorvetro.mobile.scanner

import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.atomic.AtomicLong

class QrCodeAnalyzer(
    private val onCodeDetected: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(
                    BarcodeFormat.QR_CODE,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.DATA_MATRIX,
                ),
                DecodeHintType.TRY_HARDER to true,
            ),
        )
    }

    private val lastScanAt = AtomicLong(0L)

    override fun analyze(image: ImageProxy) {
        try {
            val now = System.currentTimeMillis()
            // If a code was read at t=1000, frames arriving before t=2200 return at once, and only
            // a successful decode moves the timestamp.
            if (now - lastScanAt.get() < 1200L) {
                return
            }
            // Only YUV formats are read, because plane 0 is then the luminance plane that the
            // source expects.
            if (
                image.format != ImageFormat.YUV_420_888 &&
                image.format != ImageFormat.YUV_422_888 &&
                image.format != ImageFormat.YUV_444_888
            ) {
                return
            }
            val buffer = image.planes[0].buffer
            val rowStride = image.planes[0].rowStride
            val data = ByteArray(image.width * image.height)
            if (rowStride == image.width) {
                buffer.get(data, 0, data.size)
            } else {
                // Copy the luminance plane row by row, dropping the row padding.
                val row = ByteArray(rowStride)
                var offset = 0
                // Each output row starts at row times width even when the buffer runs short, so
                // missing tail bytes stay zero and later rows never shift.
                repeat(image.height) {
                    val toRead = minOf(rowStride, buffer.remaining())
                    if (toRead <= 0) return@repeat
                    buffer.get(row, 0, toRead)
                    val copyLen = minOf(image.width, toRead)
                    System.arraycopy(row, 0, data, offset, copyLen)
                    offset += image.width
                }
            }
            val source = PlanarYUVLuminanceSource(
                data,
                image.width,
                image.height,
                0,
                0,
                image.width,
                image.height,
                false,
            )
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            // A failed decode, such as a frame with no code in it, becomes null and the frame is
            // skipped.
            val result = runCatching { reader.decodeWithState(bitmap) }.getOrNull()
            val text = result?.text?.takeIf { it.isNotBlank() } ?: return
            lastScanAt.set(now)
            onCodeDetected(text.trim())
        } finally {
            // Closing the ImageProxy lets CameraX deliver the next frame.
            reader.reset()
            image.close()
        }
    }
}

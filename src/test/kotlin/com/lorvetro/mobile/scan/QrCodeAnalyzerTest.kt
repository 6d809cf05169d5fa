/*
 * Feeds camera frames from the scan stub straight into the QR analyzer and records each decoded
 * text in read. The tests check that only YUV frames are decoded and that row padding is handled.
 * They also check that surrounding spaces are trimmed, that every frame is closed, and that a
 * second read within the hold-off window is dropped.
 */
package com.lorvetro.mobile.scan

import android.graphics.ImageFormat
import com.lorvetro.mobile.scanner.QrCodeAnalyzer
import com.lorvetro.mobile.stubs.camera.ScanCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QrCodeAnalyzerTest {
    private val read = mutableListOf<String>()
    /**
     * Each decoded text is appended to read, so assertions compare the full sequence.
     */
    private val analyzer = QrCodeAnalyzer { read += it }

    @Test fun decodesPaddedYuvFramesOnlyAndClosesEveryFrame() {
        val jpeg = ScanCamera.frame("WO-1", format = ImageFormat.JPEG)
        analyzer.analyze(jpeg.image)
        assertEquals(emptyList<String>(), read)
        // Rows longer than the width: the padding is dropped before decoding.
        val padded = ScanCamera.frame("  WO-2  ", rowPadding = 40)
        analyzer.analyze(padded.image)
        // The decoded text comes back without its surrounding spaces.
        assertEquals(listOf("WO-2"), read)
        assertTrue(jpeg.closed && padded.closed)
    }

    @Test fun ignoresReadsWithinOnePointTwoSeconds() {
        analyzer.analyze(ScanCamera.frame("A-1", rowPadding = 0).image)
        val second = ScanCamera.frame("A-2")
        analyzer.analyze(second.image)
        assertEquals(listOf("A-1"), read)
        // The ignored frame is still closed.
        assertTrue(second.closed)
        // 1250 ms passes the 1.2 s window, so the next read counts.
        Thread.sleep(1250)
        analyzer.analyze(ScanCamera.frame("A-3").image)
        assertEquals(listOf("A-1", "A-3"), read)
    }
}

/*
 * Checks the rules under the screens without any UI: page-range parsing, how duplex jobs split and
 * pad pages, building sub-PDFs, share file names, IPP response parsing and result mapping,
 * resolution choice and PWG raster encoding. Expected values are written out by hand, so each
 * assertion is a worked example of its rule. The raster test decodes the encoder's output itself.
 */
package io.github.velvivio.duplex

import com.tom_roush.pdfbox.pdmodel.PDDocument
import io.github.velvivio.duplex.ipp.IppClient
import io.github.velvivio.duplex.ipp.PwgRasterEncoder
import io.github.velvivio.duplex.pdf.PdfPageExtractor
import io.github.velvivio.duplex.print.DuplexPlan
import io.github.velvivio.duplex.print.PageRange
import io.github.velvivio.duplex.print.PdfShare
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val cacheDir = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun pageRangeParsing() {
        // A blank range selects every page with the flag true; the flag is also true on the 0-3
        // line below, where the clipped selection is again every page in order.
        assertEquals(PageRange.Result(listOf(0, 1, 2), true), PageRange.parse("  ", 3))
        // A reversed range runs upward; full-width commas and tildes; duplicates dropped in input order.
        assertEquals(PageRange.Result(listOf(0, 1, 2, 4), false), PageRange.parse("3-1，5, 2~3, 1", 5))
        // Ranges are clipped; single pages out of range and malformed tokens are dropped.
        assertEquals(PageRange.Result(listOf(0, 1), true), PageRange.parse("0-3, 9", 2))
        // -3 and 3-5-7 are malformed, a is no number and 7-9 lies wholly past page 5, so nothing
        // is left.
        assertEquals(PageRange.Result(emptyList(), false), PageRange.parse("-3, 3-5-7, a, 7-9", 5))
        assertEquals(PageRange.Result(emptyList(), true), PageRange.parse("1", 0))
    }

    @Test
    fun duplexPlanSplitsAndPadsBackSides() {
        // Five pages give three fronts and two backs, so one blank pads the backs; with the backs
        // reversed it comes first, behind page 5.
        assertEquals(DuplexPlan.Jobs(listOf(0, 2, 4), listOf(3, 1), true, false), DuplexPlan.plan(listOf(0, 1, 2, 3, 4)))
        // With false as the second argument the blank goes last, so it backs page 9 while page 8
        // backs page 7.
        assertEquals(DuplexPlan.Jobs(listOf(7, 9), listOf(8), false, true), DuplexPlan.plan(listOf(7, 8, 9), false))
        assertEquals(DuplexPlan.Jobs(listOf(0, 2), listOf(3, 1), false, false), DuplexPlan.plan(listOf(0, 1, 2, 3)))
        assertEquals(DuplexPlan.Jobs(listOf(5), emptyList(), false, false), DuplexPlan.plan(listOf(5)))
        // Zero-based indices become the one-based numbers users see: 0 and 7 give 1 and 8.
        assertEquals(listOf(1, 8), DuplexPlan.pageNumbers(listOf(0, 7)))
    }

    @Test
    fun extractedPdfHasPagesInOrderBlanksAndRotation() = runBlocking {
        val out = PdfPageExtractor.buildPdf(samplePdf(), listOf(4, 0), File(cacheDir, "x.pdf"), true, true, true)
        assertEquals(listOf("", "Page 5", "Page 1", ""), pageTexts(out))
        PDDocument.load(out).use { doc ->
            assertEquals(listOf(0, 180, 180, 0), doc.pages.map { it.rotation })
            // Every page, blanks too, takes the source's (inherited) A4 box.
            assertTrue(doc.pages.all { it.mediaBox.width == 595f && it.mediaBox.height == 842f })
        }
    }

    @Test
    fun shareFileNames() {
        // Slash and colon each become an underscore; the space stays.
        assertEquals("a_b_ c.pdf", PdfShare.safeFileName("a/b: c.pdf"))
        assertEquals("document.pdf", PdfShare.safeFileName("..."))
        assertEquals("报告.pdf", PdfShare.safeFileName("报告\u0007.PDF"))
        // Long names are cut to 60 characters and .pdf is added.
        assertEquals("x".repeat(60) + ".pdf", PdfShare.safeFileName("x".repeat(80)))
    }

    /** A Get-Printer-Attributes style response with a 1setOf, an integer, an enum and resolutions. */
    private fun ippResponse(status: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeShort(0x0200); writeShort(status); writeInt(1); writeByte(0x01)
            // Each attribute is tag, two-byte name length, name, two-byte value length, value; the
            // empty name on the next line adds a second value to the same attribute.
            fun attr(tag: Int, name: String, value: ByteArray) {
                writeByte(tag); writeShort(name.length); writeBytes(name); writeShort(value.size); write(value)
            }
            attr(0x49, "document-format-supported", "application/pdf".toByteArray())
            attr(0x49, "", "image/pwg-raster".toByteArray())
            attr(0x21, "job-id", ByteBuffer.allocate(4).putInt(42).array())
            attr(0x23, "job-state", ByteBuffer.allocate(4).putInt(9).array())
            for (dpi in listOf(300, 600)) {
                // Each resolution value is nine bytes: two four-byte dpi numbers and one more
                // byte.
                attr(0x32, "pwg-raster-document-resolution-supported", ByteBuffer.allocate(9).putInt(dpi).putInt(dpi).put(3).array())
            }
            writeByte(0x03)
        }
        return bytes.toByteArray()
    }

    @Test
    fun ippResponseParsing() {
        val body = ippResponse(0x0001)
        assertEquals(listOf("application/pdf", "image/pwg-raster"), IppClient.parseStringValues(body, "document-format-supported"))
        assertEquals(42, IppClient.parseIntValue(body, "job-id"))
        assertEquals(9, IppClient.parseIntValue(body, "job-state"))
        assertEquals(listOf(300, 600), IppClient.parseResolutions(body, "pwg-raster-document-resolution-supported"))
        assertEquals(IppClient.Result(true, "ok"), IppClient.resultFrom(200, body, "ok"))
        assertEquals(IppClient.Result(false, "此打印机不支持该文档格式（0x040A）"), IppClient.resultFrom(200, ippResponse(0x040A), "ok"))
        // A cut response keeps what was read before the cut.
        val cut = body.copyOf(body.indexOfLast { it == 'j'.code.toByte() })
        assertEquals(listOf("application/pdf", "image/pwg-raster"), IppClient.parseStringValues(cut, "document-format-supported"))
        assertNull(IppClient.parseIntValue(cut, "job-state"))
        // 600 dpi is chosen when offered, otherwise the lowest offered, and 600 when the list is
        // empty, as these four lines show.
        assertEquals(600, IppClient.Caps(emptyList(), listOf(300, 600)).preferredDpi())
        assertEquals(300, IppClient.Caps(emptyList(), listOf(1200, 300)).preferredDpi())
        assertEquals(1200, IppClient.Caps(emptyList(), listOf(2400, 1200)).preferredDpi())
        assertEquals(600, IppClient.Caps(emptyList(), emptyList()).preferredDpi())
    }

    @Test
    fun pwgRasterRowsDecodeToThePage() = runBlocking {
        val onePage = PdfPageExtractor.buildPdf(samplePdf(), listOf(0), File(cacheDir, "one.pdf"))
        // At 72 dpi one pixel is one PDF point, so the A4 page's 595 by 842 points come out as
        // that many pixels.
        val data = PwgRasterEncoder.encode(onePage, 72, File(cacheDir, "one.pwg")).readBytes()
        val buf = ByteBuffer.wrap(data)
        assertEquals(0x52615332, buf.getInt())
        // Width and height sit at fixed header offsets, counted after the four-byte sync word.
        val width = buf.getInt(4 + 372)
        val height = buf.getInt(4 + 376)
        assertEquals(595 to 842, width to height)
        buf.position(4 + 1796)
        // PackBits: each line group is a repeat count, then runs (0..127) and literals (129..255).
        val rows = mutableListOf<ByteArray>()
        while (rows.size < height) {
            // The line group byte is one less than the count: 0 means the line appears once.
            val repeat = (buf.get().toInt() and 0xFF) + 1
            val row = ByteArrayOutputStream()
            while (row.size() < width) {
                val n = buf.get().toInt() and 0xFF
                // A run byte n repeats the next byte n + 1 times: peek it, write it, then step
                // past it; for example, 3 writes one byte four times.
                if (n <= 127) repeat(n + 1) { row.write(buf.get(buf.position()).toInt()) }.also { buf.get() }
                else repeat(257 - n) { row.write(buf.get().toInt()) }
            }
            repeat(repeat) { rows += row.toByteArray() }
        }
        assertEquals(data.size, buf.position())
        fun gray(x: Int, y: Int) = rows[y][x].toInt() and 0xFF
        assertEquals(255, gray(10, 10))
        // The blue square (x 60..180, y 60..180 from the bottom) in BT.601 luma.
        assertEquals(28, gray(100, 842 - 100))
        assertTrue((0 until width).any { gray(it, 842 - 630) < 64 })
    }
}

/*
 * Converts a PDF file into a PWG raster stream of 8-bit grayscale pages. encode opens the PDF with
 * PdfRenderer and writes the sync word once. Then, for each page in order, it writes a fixed-size
 * header through writePageHeader, followed by that page's rows through writePageRaster.
 * writePageRaster renders the page in horizontal strips and turns each row into luminance bytes.
 * Each row is PackBits-coded by encodeRow, and identical consecutive coded rows are merged into a
 * single line-repeat record. Each header records the page size in points, the pixel size, the
 * total page count and a media name from pwgMediaName.
 */
package io.github.velvivio.duplex.ipp

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF -> PWG 8-bit grayscale raster（IPP image/pwg-raster 的载荷格式）。
 *
 * 格式固定：
 *   "RaS2" + 每页(1796字节页头 + 每行PackBits压缩灰度)
 *
 * 通过 PdfRenderer 渲染到 ARGB_8888 Bitmap（白色底），再转换为
 * 8-bit 灰度（ITU-R BT.601 亮度）。
 */
object PwgRasterEncoder {
    /**
     * DataOutputStream writes this int big-endian, so its four bytes appear in the order of the
     * comment's characters.
     */
    private const val SYNC = 0x52615332 // "RaS2"
    /**
     * Caps how many rows are rendered at once, bounding bitmap memory to width * 128 * 4 bytes
     * (about 1.3 MB at width 2550).
     */
    private const val STRIP_ROWS = 128

    /**
     * Runs on the IO dispatcher and returns destination after every stream is closed.
     */
    suspend fun encode(pdf: File, dpi: Int, destination: File): File = withContext(Dispatchers.IO) {
        android.os.ParcelFileDescriptor.open(pdf, android.os.ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { doc ->
                val totalPages = doc.pageCount
                DataOutputStream(destination.outputStream().buffered()).use { out ->
                    out.writeInt(SYNC) // 文件头为 4 字节
                    for (pageIdx in 0 until totalPages) {
                        // use closes each page before the next is opened, since PdfRenderer allows
                        // only one open page at a time.
                        doc.openPage(pageIdx).use { page ->
                            val scale = dpi / 72f
                            val width = Math.round(page.width * scale)
                            val height = Math.round(page.height * scale)
                            // The header must come first, because its width and height tell the
                            // reader how many bytes each line has and how many lines follow.
                            writePageHeader(
                                out,
                                dpi,
                                width,
                                height,
                                page.width,
                                page.height,
                                totalPages
                            )
                            writePageRaster(out, page, width, height, scale)
                        }
                    }
                }
            }
        }
        destination
    }

    /** 分条渲染 + 灰度转换 + PackBits，逐条写入输出流 */
    private fun writePageRaster(
        out: DataOutputStream,
        page: PdfRenderer.Page,
        width: Int,
        height: Int,
        scale: Float
    ) {
        var stripY = 0
        val gray = ByteArray(width)
        // runLine holds the last coded row and runCount how often it has repeated; the count stays
        // within 1..256 because it is written as one byte holding count minus one.
        var runLine: ByteArray? = null   // PackBits 行级重复检测（单页 run）
        var runCount = 0
        fun flushRun() {
            runLine?.let { line ->
                out.writeByte(runCount - 1)
                out.write(line)
            }
            runLine = null
            runCount = 0
        }
        while (stripY < height) {
            val rows = min(STRIP_ROWS, height - stripY)
            val bmp = Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.WHITE) // 白色底
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            // Shifts the page up by stripY so that the strip's rows land at bitmap row 0; anything
            // outside the bitmap is clipped.
            matrix.postTranslate(0f, -stripY.toFloat()) // 移到当前条带
            page.render(
                bmp,
                null,
                matrix,
                PdfRenderer.Page.RENDER_MODE_FOR_PRINT
            )
            val pixels = IntArray(width * rows)
            bmp.getPixels(pixels, 0, width, 0, 0, width, rows)
            // The bitmap is freed as soon as its pixels are copied, so only one strip's bitmap is
            // alive at a time.
            bmp.recycle()
            for (row in 0 until rows) {
                // ITU-R BT.601 亮度
                for (x in 0 until width) {
                    val p = pixels[row * width + x]
                    val r = (p shr 16) and 0xff
                    val g = (p shr 8) and 0xff
                    val b = p and 0xff
                    // The weights sum to 256, so the shift keeps results within 0..255; white
                    // (255,255,255) stays 255. The alpha byte is ignored.
                    gray[x] = (((r * 77) + (g * 150) + (b * 29)) ushr 8).toByte()
                }
                val encoded = encodeRow(gray, width)
                val runLine0 = runLine
                // Comparing the coded bytes is enough, because encodeRow is deterministic and
                // equal rows always code the same way.
                if (runLine0 != null && runCount < 256 && encoded.contentEquals(runLine0)) {
                    runCount++
                } else {
                    flushRun()
                    runLine = encoded
                    runCount = 1
                }
            }
            stripY += rows
        }
        // Without this final flush, the last group of rows on the page would never be written.
        flushRun()
    }

    /** 单行 PackBits：重复>=2 字节走 run，否则收集字面量（each <=128 字节） */
    private fun encodeRow(row: ByteArray, width: Int): ByteArray {
        val output = ByteArrayOutputStream(width / 2 + 8)
        var x = 0
        while (x < width) {
            var run = 1
            // Runs are capped at 128 so that the control byte run-1 stays within 1..127.
            while (x + run < width && row[x + run] == row[x] && run < 128) run++
            if (run >= 2) {
                output.write(run - 1)
                output.write(row[x].toInt() and 0xff)
                x += run
            } else {
                val litStart = x
                while (x < width) {
                    // 下一位置开始 2 字节重复或已满 128 字节则结束字面量
                    if ((x + 1 != width && row[x] == row[x + 1]) || x - litStart >= 128) break
                    x++
                }
                val litLen = x - litStart
                // A lone byte is written as a run of one with control 0, which is the same as a
                // one-byte literal.
                if (litLen == 1) {
                    output.write(0)
                    output.write(row[litStart].toInt() and 0xff)
                } else {
                    // For 2..128 literal bytes, the control byte is 129..255.
                    output.write(257 - litLen)
                    output.write(row, litStart, litLen)
                }
            }
        }
        return output.toByteArray()
    }

    /**
     * Writes the fields in fixed order, all big-endian: 4 strings (256 bytes), 81 four-byte fields
     * (324 bytes) and 19 more strings (1216 bytes), for exactly 1796 bytes. Adding or removing a
     * field shifts every later one.
     */
    private fun writePageHeader(
        out: DataOutputStream,
        dpi: Int,
        width: Int,
        height: Int,
        pageWidthPts: Int,
        pageHeightPts: Int,
        totalPages: Int
    ) {
        // Longer strings are cut to 64 bytes and shorter ones are padded with zero bytes, so each
        // field is always 64 bytes.
        fun str64(s: String) {
            val bytes = s.toByteArray(Charsets.US_ASCII)
            out.write(bytes, 0, minOf(bytes.size, 64))
            repeat(64 - minOf(bytes.size, 64)) { out.writeByte(0) }
        }
        str64("PwgRaster")
        str64("")
        str64("")
        str64("")
        for (i in 0 until 5) out.writeInt(0)
        out.writeInt(dpi)           // HWResolution
        out.writeInt(dpi)
        for (i in 0 until 14) out.writeInt(0)
        out.writeInt(1)             // NumCopies
        out.writeInt(0)
        out.writeInt(0)
        // Page size is given in points, while width and height below are in pixels.
        out.writeInt(pageWidthPts)  // PageSize
        out.writeInt(pageHeightPts)
        out.writeInt(0)
        out.writeInt(0)
        out.writeInt(0)             // Tumble
        out.writeInt(width)
        out.writeInt(height)
        out.writeInt(0)             // MediaType
        out.writeInt(8)             // BitsPerColor
        out.writeInt(8)             // BitsPerPixel
        out.writeInt(width)         // BytesPerLine
        out.writeInt(0)             // ColorOrder
        out.writeInt(COLORSPACE_SGRAY)
        out.writeInt(0)
        out.writeInt(0)
        out.writeInt(0)
        out.writeInt(0)
        out.writeInt(1)             // NumColors
        out.writeFloat(1.0f)        // BorderlessScalingFactor
        out.writeFloat(pageWidthPts.toFloat())
        out.writeFloat(pageHeightPts.toFloat())
        out.writeFloat(0f)          // ImagingBBox
        out.writeFloat(0f)
        out.writeFloat(pageWidthPts.toFloat())
        out.writeFloat(pageHeightPts.toFloat())
        out.writeInt(totalPages)    // TotalPageCount
        out.writeInt(0)             // CrossFeedTransform
        out.writeInt(0)             // FeedTransform
        out.writeInt(0)             // ImageBoxLeft
        out.writeInt(0)             // ImageBoxTop
        out.writeInt(width)         // ImageBoxRight
        out.writeInt(height)        // ImageBoxBottom
        for (i in 0 until 9) out.writeInt(0)            // 其余整数字段
        for (i in 0 until 16) out.writeFloat(0f)        // 浮点字段
        for (i in 0 until 16) str64("")                 // 字符串字段
        str64("")   // MarkerType
        str64("")   // RenderingIntent
        str64(pwgMediaName(pageWidthPts, pageHeightPts)) // PageSizeName
    }

    /** 8-bit gray = PWG sgray */
    private const val COLORSPACE_SGRAY = 18

    /**
     * Converts points to millimetres and matches portrait sizes within 3 mm, taking the first
     * match. Letter (612x792 points, 215.9x279.4 mm) matches na_letter. A 600x800 page
     * (211.7x282.2 mm) matches nothing and becomes custom_212x282mm, and landscape pages also fall
     * through to custom.
     */
    private fun pwgMediaName(widthPts: Int, heightPts: Int): String {
        val widthMm = widthPts * 25.4 / 72.0
        val heightMm = heightPts * 25.4 / 72.0
        fun isNear(a: Double, b: Double) = abs(a - b) <= 3
        return when {
            isNear(widthMm, 210.0) && isNear(heightMm, 297.0) -> "iso_a4_210x297mm"
            isNear(widthMm, 297.0) && isNear(heightMm, 420.0) -> "iso_a3_297x420mm"
            isNear(widthMm, 148.0) && isNear(heightMm, 210.0) -> "iso_a5_148x210mm"
            isNear(widthMm, 182.0) && isNear(heightMm, 257.0) -> "jis_b5_182x257mm"
            isNear(widthMm, 215.9) && isNear(heightMm, 279.4) -> "na_letter_8.5x11in"
            isNear(widthMm, 215.9) && isNear(heightMm, 355.6) -> "na_legal_8.5x14in"
            else -> "custom_${widthMm.roundToInt()}x${heightMm.roundToInt()}mm"
        }
    }
}

/*
 * Opens one file read-only and renders its pages into white-backed bitmaps on the IO dispatcher.
 * Rendering and close lock the same instance, so a render never overlaps another render or close;
 * close must be called once no more renders are needed.
 */
package io.github.velvivio.duplex.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用系统 PdfRenderer 渲染页面预览。PdfRenderer 同时只能打开一页，渲染与关闭因此串行。
 */
class PdfPageRenderer(file: File) {
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * If PdfRenderer rejects the file, the descriptor is closed before the error propagates,
     * because no close() call can follow a failed constructor.
     */
    private val renderer = try {
        PdfRenderer(fd)
    } catch (e: Exception) {
        fd.close()
        throw e
    }

    val pageCount: Int = renderer.pageCount

    /** 按给定宽度（像素）渲染一页，高度按页面比例，白色底。 */
    suspend fun renderPage(index: Int, widthPx: Int): Bitmap = withContext(Dispatchers.IO) {
        synchronized(this@PdfPageRenderer) {
            renderer.openPage(index).use { page ->
                val heightPx = (widthPx.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
                Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }

    @Synchronized
    fun close() {
        renderer.close()
        fd.close()
    }
}

// PdfRenderer stand-in: Robolectric has no pdfium, so these shadows of android.graphics.pdf.PdfRenderer
// and its Page hand on to PDFBox-Android: page count, page size in points, and drawing a page into
// the given bitmap through the given matrix. Registered in src/test/resources/robolectric.properties.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
        val page = document.getPage(index)
        // Like pdfium, the size is that of the crop box as the page is shown, after its rotation.
        val box = page.cropBox
        val turned = page.rotation % 180 != 0
        width = Math.round(if (turned) box.height else box.width)
        height = Math.round(if (turned) box.width else box.height)
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val canvas = Canvas(destination)
        destClip?.let { canvas.clipRect(it) }
        // With no matrix the page is stretched over the whole bitmap, as PdfRenderer does.
        canvas.concat(transform ?: Matrix().apply {
            setScale(destination.width / width.toFloat(), destination.height / height.toFloat())
        })
        // PDFBox first fills the page with the paint's colour: white paper.
        PDFRenderer(document).renderPageToGraphics(index, Paint().apply { color = Color.WHITE }, canvas)
    }

    @Implementation
    protected fun close() {}
}

package io.github.velvivio.duplex.pdf

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用 PDFBox 从源 PDF 派生子文档：按给定顺序取页，可在首/尾补一张同尺寸空白页，可把页面转 180°。
 */
object PdfPageExtractor {

    suspend fun buildPdf(
        source: File,
        pageIndices: List<Int>,
        outputFile: File,
        blankFirst: Boolean = false,
        blankLast: Boolean = false,
        rotate180: Boolean = false,
    ): File = withContext(Dispatchers.IO) {
        PDDocument.load(source).use { src ->
            PDDocument().use { out ->
                val pages = pageIndices.map { src.getPage(it) }
                // The blank sheet takes the size of the first selected page.
                fun blank() = PDPage(pages.first().mediaBox)
                if (blankFirst) out.addPage(blank())
                for (page in pages) {
                    // Box, resources and rotation may be inherited from the source's page tree,
                    // which the imported copy no longer has, so they are set on the copy itself.
                    val copy = out.importPage(page).apply { mediaBox = page.mediaBox; resources = page.resources }
                    copy.rotation = (page.rotation + if (rotate180) 180 else 0) % 360
                }
                if (blankLast) out.addPage(blank())
                out.save(outputFile)
            }
        }
        outputFile
    }
}

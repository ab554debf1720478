/*
 * Hands an existing PDF file to the Android print framework unchanged. Layout reports only the job
 * name and the document content type. Write streams the file's bytes into the descriptor the
 * framework supplies and checks for cancellation between chunks.
 */
package io.github.velvivio.duplex.print

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 把一份 PDF 文件原样交给系统打印。
 */
class PdfFilePrintAdapter(
    private val file: File,
    private val jobName: String,
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(jobName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        // Reports the layout as changed whenever the attributes differ from the previous ones.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    /**
     * The requested pages are not used: the whole file is written and reported as ALL_PAGES.
     */
    override fun onWrite(
        pages: Array<android.print.PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        try {
            FileInputStream(file).use { input ->
                FileOutputStream(destination.fileDescriptor).use { output ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        if (cancellationSignal?.isCanceled == true) {
                            callback.onWriteCancelled()
                            // Returning inside use still closes both streams on the way out, and
                            // onWriteFinished is skipped.
                            return
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                    }
                }
            }
            callback.onWriteFinished(arrayOf(android.print.PageRange.ALL_PAGES))
        } catch (e: IOException) {
            // Only IOException is caught here, and its message may be null.
            callback.onWriteFailed(e.message)
        }
    }
}

// Print spooler stand-in: Robolectric has no print service, so this shadow of PrintManager.print does
// what the system print UI does with the adapter (onStart, onLayout, onWrite into a file, onFinish)
// and leaves the written PDF in the app's cache under spooler/JOB.pdf. Registered in
// src/test/resources/robolectric.properties.
package stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.print.SpoolerCallbacks
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {

    @Implementation
    protected fun print(
        printJobName: String,
        documentAdapter: PrintDocumentAdapter,
        attributes: PrintAttributes?,
    ): PrintJob? {
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "spooler/$printJobName.pdf")
        out.parentFile!!.mkdirs()
        val chosen = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("default", "600 dpi", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        lastResult = SpoolerCallbacks.spool(documentAdapter, chosen, out)
        lastFile = out
        println("print spooler: $printJobName -> $out ($lastResult)")
        return null
    }

    companion object {
        /** The file that the last job wrote, and how the adapter ended it. */
        @JvmStatic var lastFile: File? = null
        @JvmStatic var lastResult: String? = null
    }
}

/*
 * Checks printing of an open PDF under Robolectric. The first test drives the UI so the loaded
 * file goes to the system print path, where the shadowed PrintManager spools it through the
 * adapter into the cache and records the outcome in static fields that are read afterwards. The
 * second test calls the adapter's onWrite directly with a signal that is already cancelled.
 */
package io.github.velvivio.duplex

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.RecordingCallbacks
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.github.velvivio.duplex.print.PdfFilePrintAdapter
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Launch
import stubs.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SystemPrintTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetProcessSingletons()

    @Test
    fun systemPrintDialogPrintsTheCurrentFile() {
        ActivityScenario.launch<MainActivity>(Launch.launcherIntent(samplePdf())).use {
            // Waits for the page-count label, so the document has loaded before the print controls
            // are used.
            compose.waitForText("共 5 页")
            compose.onNodeWithText("打印机").performClick()
            compose.onNodeWithText("改用系统打印对话框").performClick()
            compose.waitForIdle()
        }
        // The shadow stores this statically once its layout and write steps end; any other value
        // names the step that failed or was cancelled.
        assertEquals("written", ShadowPrintManager.lastResult)
        assertEquals(File(app.cacheDir, "spooler/sample.pdf"), ShadowPrintManager.lastFile)
        // The spooled output must match the source PDF byte for byte.
        assertArrayEquals(samplePdf().readBytes(), ShadowPrintManager.lastFile!!.readBytes())
    }

    @Test
    fun cancelledWriteIsReportedAndNotFinished() {
        val events = mutableListOf<String>()
        val out = File(app.cacheDir, "out.pdf")
        val fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        // The signal is cancelled before onWrite is called.
        val cancelled = CancellationSignal().apply { cancel() }
        fd.use {
            PdfFilePrintAdapter(samplePdf(), "job").onWrite(arrayOf(PageRange.ALL_PAGES), it, cancelled, RecordingCallbacks.write(events))
        }
        // Cancellation must be the only callback, with no onWriteFinished after it.
        assertEquals(listOf("onWriteCancelled"), events)
    }
}

/*
 * Drives printer choice, connection tests and printing against two local IPP printers, one taking
 * PDF on port 8631 and one taking only PWG raster on 8632. Their spool folders come in as system
 * properties. Printers reach the app either through simulated NSD callbacks or by being stored
 * with PrinterStore before launch. Each test resets process singletons, launches MainActivity,
 * waits on visible text, then checks the spooled job or the status message.
 */
package io.github.velvivio.duplex

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.github.velvivio.duplex.ipp.IppClient
import io.github.velvivio.duplex.ipp.IppPrinter
import io.github.velvivio.duplex.ipp.PrinterStore
import io.github.velvivio.duplex.ui.printer.PrintStatus
import io.github.velvivio.duplex.ui.printer.PrinterViewModel
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Launch

/**
 * Choosing, testing and printing to the printer stand-in (stubs/printer), started by .ci/run:
 * application/pdf on 127.0.0.1:8631, image/pwg-raster only on 127.0.0.1:8632.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PrinterTest {
    /**
     * An empty rule starts no activity; each test launches MainActivity itself, so one test can
     * start the app several times and see what was kept.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Printers built directly, without discovery: 8631 accepts PDF and 8632 only PWG raster.
     */
    private val pdfPrinter = IppPrinter("PDF 打印机", "127.0.0.1", 8631)
    private val pwgPrinter = IppPrinter("栅格打印机", "127.0.0.1", 8632)

    @Before
    fun setUp() {
        // Without this, view models and FileProvider paths from an earlier test would still point
        // at that test's Application.
        resetProcessSingletons()
    }

    private fun waitFor(text: String) = compose.waitForText(text)

    private fun launch(pdf: File? = null) = ActivityScenario.launch<MainActivity>(Launch.launcherIntent(pdf))

    /** Announces a printer as mDNS would, through the listeners the app gave NsdManager. */
    private fun announce(name: String, port: Int) {
        // Idling first lets the open dialog register its discovery listener; single() below fails
        // if there is none or more than one.
        compose.waitForIdle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = name; serviceType = "_ipp._tcp." }
        // The found service carries only name and type; host and port arrive in the resolve step.
        nsd.getDiscoveryListeners("_ipp._tcp.")!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = name
            host = InetAddress.getByName("127.0.0.1")
            this.port = port
            setAttribute("rp", "ipp/print")
        }
        // The app must have asked to resolve exactly this found service, or there is no single
        // resolve listener.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
    }

    @Test
    fun discoveredOrTypedPrinterIsChosenAndKept() {
        launch().use {
            compose.onNodeWithText("打印机").performClick()
            announce("Stand-in", 8631)
            compose.onNodeWithText("Stand-in\n127.0.0.1:8631").performClick()
            waitFor("已选择：Stand-in")
        }
        launch().use {
            waitFor("当前打印机：Stand-in（127.0.0.1:8631）")
            compose.onNodeWithText("打印机").performClick()
            // The address field is found by its hint text; the typed value has no port.
            compose.onNode(hasText("192.168.1.50")).performTextInput("127.0.0.1")
            compose.onNodeWithText("使用此 IP").performClick()
            waitFor("已选择：127.0.0.1")
        }
        // Closing the dialog stopped discovery; the typed printer is kept for the next start.
        assertTrue(shadowOf(app.getSystemService(NsdManager::class.java)).getDiscoveryListeners("_ipp._tcp.").isNullOrEmpty())
        // With no port typed, the kept printer uses the default IPP port 631.
        launch().use { waitFor("当前打印机：127.0.0.1（127.0.0.1:631）") }
    }

    @Test
    fun testButtonProbesThePrinter() {
        launch().use {
            compose.onNodeWithText("打印机").performClick()
            announce("Stand-in", 8631)
            announce("Nobody", 8639)
            // Index 1 is the entry on 8631 and index 0 the one on 8639, where nothing listens; the
            // test depends on this list order.
            compose.onAllNodesWithText("测试")[1].performClick()
            waitFor("✓ 测试连接：连接成功 · 支持 PDF")
            compose.onAllNodesWithText("测试")[0].performClick()
            waitFor("✗ 测试连接：")
        }
    }

    @Test
    fun directPrintSendsThePdfToThePrinter() {
        // Storing the printer before launch makes it the current printer without opening the
        // dialog.
        PrinterStore(app).select(pdfPrinter)
        launch(samplePdf()).use {
            waitFor("共 5 页")
            compose.onNodeWithText("单面打印").performClick()
            waitFor("✓ sample-单面 · 打印完成（PDF 直发）")
        }
        // The spooled document matches the sample byte for byte, so a PDF printer gets the file
        // unchanged.
        assertArrayEquals(samplePdf().readBytes(), lastJobFile("printer.spool.pdf").readBytes())
    }

    @Test
    fun printerWithoutPdfGetsPwgRaster() {
        PrinterStore(app).select(pwgPrinter)
        launch(samplePdf()).use {
            waitFor("共 5 页")
            compose.onNode(hasText("如 1-5, 8, 11-13；留空为全部")).performTextInput("2")
            compose.onNodeWithText("单面打印").performClick()
            waitFor("✓ sample-单面 · 打印完成（栅格 600dpi）")
        }
        assertEquals("RaS2", String(lastJobFile("printer.spool.pwg").readBytes().copyOf(4)))
    }

    @Test
    fun printerErrorShowsFailed() {
        PrinterStore(app).select(pdfPrinter)
        val viewModel = PrinterViewModel(app)
        // IPP names hold at most 255 octets: the printer refuses the job with an IPP error status.
        viewModel.printViaIpp(samplePdf(), "x".repeat(300))
        while (viewModel.printStatus.value !is PrintStatus.Failed) {
            // Running the main looper lets results posted there reach printStatus; the sleep gives
            // the background job time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("打印机返回错误：0x0500", (viewModel.printStatus.value as PrintStatus.Failed).message)
    }

    @Test
    fun ippClientErrorPaths() = runBlocking {
        assertEquals(IppClient.Result(false, "打印机 HTTP 错误：404"), IppClient.resultFrom(404, null, "ok"))
        assertEquals(IppClient.Result(false, "打印机响应无法解析"), IppClient.resultFrom(200, ByteArray(3), "ok"))
        val wrongPath = pdfPrinter.copy(resourcePath = "ipp/nope")
        assertEquals(IppClient.Result(false, "未找到 IPP 资源（0x0406），资源路径可能不对"), IppClient.probe(wrongPath))
        // Nothing listens on 8639, so the formats query fails and printDocument reports the
        // supported formats as unknown.
        val nobody = pdfPrinter.copy(port = 8639)
        assertEquals(
            IppClient.Result(false, "打印机不支持 PDF/PWG（支持：未知）"),
            IppClient.printDocument(nobody, samplePdf(), "job", app.cacheDir),
        )
    }

    /** The document of the printer's newest job (JOBID-NAME.EXT beside its .prn output), in the spool that .ci/run passes as [property]. */
    private fun lastJobFile(property: String): File =
        File(System.getProperty(property)!!).listFiles()!!.filter { it.extension != "prn" }
            .maxBy { it.name.substringBefore('-').toInt() }
}

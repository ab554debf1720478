/*
 * Runs MainActivity through its real entry points, the launcher intent, ACTION_SEND and the
 * document picker, and drives the screen by visible text. It checks loading, previews, page
 * ranges, the duplex steps, exports and calibration. Results are checked on files the app writes
 * to its cache dir, such as odd.pdf, even.pdf and document.pdf, and on the intents it starts. The
 * top-level helpers at the end are also used by the other test classes.
 */
package io.github.velvivio.duplex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.Launch

/** The jobs as a user runs them: MainActivity started by its intents, driven through the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetProcessSingletons()

    private fun waitFor(text: String) = compose.waitForText(text)

    /**
     * Waiting for the name and page count means each test starts with the sample fully loaded.
     */
    private fun launchWithSample(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Launch.launcherIntent(samplePdf())).also { waitFor("sample.pdf · 共 5 页") }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun launcherOpensPrinterScreen() {
        ActivityScenario.launch<MainActivity>(Launch.launcherIntent(null)).use {
            for (label in listOf("打印机", "校准", "选择 PDF", "请选择或从其他应用分享一个 PDF 文件")) {
                compose.onNodeWithText(label).assertExists()
            }
        }
    }

    @Test
    fun pdfOpenedThenSentFromOtherAppsIsLoaded() {
        // Robolectric's controller is used instead of a scenario so that later intents can reach
        // the same running activity through newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Launch.launcherIntent(samplePdf())).setup()
        waitFor("sample.pdf · 共 5 页")
        // A copy under another name, so the new title shows that the second document replaced the
        // first.
        val second = File(app.cacheDir, "second.pdf").also { samplePdf().copyTo(it, overwrite = true) }
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(second)))
        waitFor("second.pdf · 共 5 页")
        // An intent without a document leaves the shown one in place.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        compose.waitForIdle()
        compose.onNodeWithText("second.pdf · 共 5 页").assertExists()
        // A controller is not closed like a scenario, so the activity is taken down by hand.
        controller.pause().stop().destroy()
    }

    @Test
    fun pickedPdfLoadsAndUnreadableFileShowsError() {
        ActivityScenario.launch<MainActivity>(Launch.launcherIntent(null)).use { scenario ->
            val activity = scenario.activity()
            fun pick(file: File) {
                // Once a document is shown the button reads 更换 PDF instead; in this test junk.pdf
                // is the second pick.
                click(if (file.name == "junk.pdf") "更换 PDF" else "选择 PDF")
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                assertArrayEquals(arrayOf("application/pdf"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
                // The picker's answer is faked with a file URI that points at the chosen file.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            pick(samplePdf())
            waitFor("sample.pdf · 共 5 页")
            pick(File(app.cacheDir, "junk.pdf").apply { writeText("not a pdf") })
            // A file that fails to parse shows the load error's text in place of a page count.
            waitFor("End-of-File")
            compose.onNodeWithText("共 5 页", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun previewsShowThePages() {
        launchWithSample().use {
            // Previews render in the background, so the test waits for the first page image to
            // appear.
            compose.waitUntil(60_000) {
                compose.onAllNodes(hasContentDescription("第 1 页")).fetchSemanticsNodes().isNotEmpty()
            }
            val bitmap = compose.onNodeWithContentDescription("第 1 页").captureToImage().asAndroidBitmap()
            // Every second pixel in each direction is enough to find the three colours.
            val colors = (0 until bitmap.height step 2).flatMap { y -> (0 until bitmap.width step 2).map { bitmap.getPixel(it, y) } }
            // White paper, black text and the blue square.
            assertTrue(colors.contains(android.graphics.Color.WHITE))
            assertTrue(colors.any { android.graphics.Color.blue(it) > 200 && android.graphics.Color.red(it) < 50 })
            assertTrue(colors.any { android.graphics.Color.red(it) < 60 && android.graphics.Color.blue(it) < 60 })
        }
    }

    @Test
    fun rangeWithNoValidPageShowsMessage() {
        launchWithSample().use {
            // 7-9 lies past the five pages and 0 is not a page, so the selection is empty.
            compose.onNode(hasText("如 1-5, 8, 11-13；留空为全部")).performTextInput("7-9, 0")
            click("双面打印")
            waitFor("没有可打印的页面，请检查页码范围")
        }
    }

    @Test
    fun duplexFlowBuildsBothSidesAndRestarts() {
        launchWithSample().use {
            click("双面打印")
            waitFor("第 1 步：打印正面（第 1, 3, 5 页）")
            // The front file holds the odd pages in reading order.
            assertEquals(listOf("Page 1", "Page 3", "Page 5"), pageTexts(File(app.cacheDir, "odd.pdf")))
            // Reversed even pages with the blank sheet first: it lies on page 5's back.
            assertEquals(listOf("", "Page 4", "Page 2"), pageTexts(File(app.cacheDir, "even.pdf")))
            click("正面已完成，下一步")
            waitFor("背面首/尾补了一张空白页")
            compose.onNodeWithText("（长边翻面：沿左右长边翻转）").assertExists()
            click("纸已放好，继续打印背面")
            // Back pages are listed in print order, 4 before 2.
            waitFor("第 3 步：打印背面（第 4, 2 页）")
            click("完成")
            waitFor("双面打印完成")
            click("再打印一份")
            waitFor("第 1 步：打印正面（第 1, 3, 5 页）")
        }
    }

    @Test
    fun singleSidedExportSendsSelectionOrWholeFile() {
        launchWithSample().use { scenario ->
            val activity = scenario.activity()
            click("导出 PDF")
            click("单面导出")
            compose.waitForIdle()
            // With no range, the export hands on the cached copy itself, byte for byte.
            assertEquals(File(app.cacheDir, "document.pdf").readBytes().toList(), sharedBytes(activity).toList())
            compose.onNode(hasText("如 1-5, 8, 11-13；留空为全部")).performTextInput("4,2")
            click("单面导出")
            // The two-page PDF is built in the background; the main looper runs until the chooser
            // has been started.
            compose.waitUntil(60_000) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(activity).peekNextStartedActivity() != null
            }
            val shared = File(app.cacheDir, "shared.pdf").apply { writeBytes(sharedBytes(activity)) }
            // The shared file keeps the typed order, 4 before 2.
            assertEquals(listOf("Page 4", "Page 2"), pageTexts(shared))
        }
    }

    @Test
    fun exportHandsTheBuiltFileToAnotherApp() {
        launchWithSample().use { scenario ->
            val activity = scenario.activity()
            click("导出 PDF")
            click("双面导出")
            waitFor("第 1 步：导出正面")
            click("导出正面")
            assertArrayEquals(File(app.cacheDir, "odd.pdf").readBytes(), sharedBytes(activity))
        }
    }

    @Test
    fun calibrationChangesBackSidesAndIsKept() {
        launchWithSample().use {
            click("校准")
            // Back pages are reversed by default, so this click turns reversal off; the next one
            // turns rotation on.
            click("背面页序倒序")
            click("背面旋转 180°")
            click("完成")
        }
        // A new start reads the kept settings.
        launchWithSample().use {
            click("双面打印")
            waitFor("第 1 步")
            val even = File(app.cacheDir, "even.pdf")
            // Without reversal the backs run 2, 4 and the blank moves to the end.
            assertEquals(listOf("Page 2", "Page 4", ""), pageTexts(even))
            // Only the imported back pages are rotated; the blank keeps rotation 0.
            PDDocument.load(even).use { doc -> assertEquals(listOf(180, 180, 0), doc.pages.map { it.rotation }) }
            click("正面已完成，下一步")
            waitFor("（短边翻面：沿上下短边翻转）")
            click("校准")
            click("恢复默认")
            click("完成")
            waitFor("（长边翻面：沿左右长边翻转）")
        }
    }

    /** The PDF that the chooser's ACTION_SEND hands on, read through its content URI. */
    private fun sharedBytes(activity: Activity): ByteArray {
        // nextStartedActivity takes the chooser off the queue, so a later call sees only a later
        // start.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is shared through a content URI, so it is read back with the content resolver.
        assertEquals("content", uri.scheme)
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }
}

fun <A : Activity> ActivityScenario<A>.activity(): A {
    var activity: A? = null
    // onActivity runs on the main thread and returns after the block, so the variable is set
    // before it is read.
    onActivity { activity = it }
    return activity!!
}

/**
 * Robolectric gives each test a new Application in the same class loader, so the singletons that a
 * real process builds once would keep the first test's application (and its cache dir).
 */
fun resetProcessSingletons() {
    // The cached factory would otherwise keep the first test's Application.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    // FileProvider's cached path strategies would otherwise map URIs onto an earlier test's cache
    // dir.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
}

/** Waits until a node shows [text] (also as part of a longer text). */
fun ComposeTestRule.waitForText(text: String) = waitUntil(60_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * The path is resolved against the working directory, so tests must run from the module folder.
 */
fun samplePdf(): File = File("src/test/resources/sample.pdf").absoluteFile

/** The text of each page, trimmed; a blank page gives "". */
fun pageTexts(file: File): List<String> = PDDocument.load(file).use { doc ->
    (1..doc.numberOfPages).map { n ->
        PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc).trim()
    }
}

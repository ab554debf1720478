// Android launcher stand-in: starts MainActivity under Robolectric as the home screen does (MAIN +
// LAUNCHER, resolved through the manifest), or, with -Dpdf=FILE, as another app opening a PDF
// (ACTION_VIEW, application/pdf). Prints the texts on the screen and writes target/screen.png.
//   mvn -q test -Dtest=Launch [-Dpdf=/path/to/file.pdf]
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import io.github.velvivio.duplex.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val pdf = System.getProperty("pdf")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        ActivityScenario.launch<MainActivity>(launcherIntent(pdf)).use {
            // A given PDF is shown once it has loaded and its first page is drawn, or has failed.
            if (pdf != null) compose.waitUntil(60_000) {
                val loading = compose.onAllNodes(hasText("正在加载…")).fetchSemanticsNodes().isNotEmpty()
                val loaded = compose.onAllNodes(hasText(" 页", substring = true)).fetchSemanticsNodes().isNotEmpty()
                val drawn = compose.onAllNodes(hasContentDescription("第 1 页")).fetchSemanticsNodes().isNotEmpty()
                !loading && (!loaded || drawn)
            }
            compose.waitForIdle()
            for (root in compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) {
                printTexts(root)
            }
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }
    }

    private fun printTexts(node: androidx.compose.ui.semantics.SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("<$it>") }
        node.children.forEach { printTexts(it) }
    }

    companion object {
        /** The intent the launcher (or an app opening [pdf]) sends, resolved through the manifest. */
        fun launcherIntent(pdf: File?): Intent {
            val intent = if (pdf == null) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
            }
            val app = RuntimeEnvironment.getApplication()
            val activity = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo
            return intent.setClassName(activity.packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}

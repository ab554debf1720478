/*
 * Hosts the app's screens with Navigation3. A back stack starts with Main, an entry provider maps
 * Main to PrinterScreen, and NavDisplay renders the entry for the top key. The lambda captures
 * initialDocumentUri, so a new URI from the activity flows through recomposition straight into
 * PrinterScreen.
 */
package io.github.velvivio.duplex

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import io.github.velvivio.duplex.ui.printer.PrinterScreen

/**
 * 主导航宿主。
 *
 * 使用 Navigation3（androidx.navigation3）的 [NavDisplay] 和 [entryProvider] 管理
 * 页面导航。当前应用仅有一个打印主页面。
 *
 * @param initialDocumentUri 通过系统分享/打开方式传入的初始文档 URI，传给打印页面。
 */
@Composable
fun MainNavigation(initialDocumentUri: Uri? = null) {
    // The stack starts with Main as its only key.
    val backStack = rememberNavBackStack(Main)

    // Keying remember on backStack reuses one lambda across recompositions. removeLastOrNull
    // returns null rather than throwing when the stack is already empty.
    val onBack: () -> Unit = remember(backStack) { { backStack.removeLastOrNull() } }

    val entryProvider = entryProvider<NavKey> {
        entry<Main> {
            // Safe drawing padding is applied first, which keeps content clear of system bars
            // under edge-to-edge. The 16dp margin is then added inside that inset.
            PrinterScreen(
                modifier = Modifier
                    .safeDrawingPadding()
                    .padding(16.dp),
                initialDocumentUri = initialDocumentUri,
            )
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider,
    )
}

/*
 * Receives a document that another app shares to, or opens with, this app and passes its URI to
 * the Compose navigation host. The URI is held in Compose snapshot state. Setting it in
 * onNewIntent therefore recomposes MainNavigation with the new value, and the activity does not
 * have to be recreated. onCreate reads the launching intent before setContent, so the first
 * composition already sees the document.
 */
package io.github.velvivio.duplex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import io.github.velvivio.duplex.theme.MobilePrinterTheme

/**
 * 应用的 Activity。
 *
 * 监听 ACTION_SEND / ACTION_VIEW 意图，将共享的文档 URI 传递给导航系统。
 * 新意图通过 [onNewIntent] 处理，仅当其中带有文档 URI 时才更新。
 */
class MainActivity : ComponentActivity() {
    /**
     * A null value means no document was shared.
     */
    private var sharedDocumentUri: Uri? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedDocumentUri = extractDocumentUri(intent)
        enableEdgeToEdge()
        setContent {
            MobilePrinterTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    MainNavigation(initialDocumentUri = sharedDocumentUri)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means that if the activity is later recreated, onCreate
        // reads the newest intent and not the original launch intent.
        setIntent(intent)
        // An intent without a document URI, such as a plain launcher tap, leaves the current URI
        // in place instead of clearing it.
        extractDocumentUri(intent)?.let { sharedDocumentUri = it }
    }

    /**
     * 从 Intent 中提取共享的文档 URI。
     * 支持 ACTION_SEND（分享按钮）和 ACTION_VIEW（点击打开方式）。
     */
    private fun extractDocumentUri(intent: Intent?): Uri? = when (intent?.action) {
        // This gives a typed lookup that works across API levels. It yields null when the extra is
        // missing or is not a Uri.
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
            intent, Intent.EXTRA_STREAM, Uri::class.java
        )
        // For ACTION_VIEW, the document URI is carried in the data field and not in an extra.
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }
}

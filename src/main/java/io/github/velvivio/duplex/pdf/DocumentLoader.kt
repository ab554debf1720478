/*
 * Copies the content behind a URI into one file in the app cache on the IO dispatcher and pairs it
 * with a display name: the provider's DISPLAY_NAME, else the URI's last path segment, else
 * document.pdf.
 */
package io.github.velvivio.duplex.pdf

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把外部 URI 的 PDF 拷贝到应用缓存，后续渲染与拆页都读这份副本。
 */
object DocumentLoader {

    data class Loaded(val file: File, val displayName: String)

    suspend fun copyToCache(context: Context, uri: Uri): Loaded = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // The fixed name means each new document replaces the previous copy.
        val file = File(context.cacheDir, "document.pdf")
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException("无法读取所选文件")
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        /**
         * A failed or empty name query is ignored here, since the file copy has already finished.
         */
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()
        Loaded(file, name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf")
    }
}

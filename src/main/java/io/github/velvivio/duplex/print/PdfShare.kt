/*
 * Shares a PDF through the system chooser. The file is copied under cache/share with a sanitised
 * name, and the copy is exposed through the app's FileProvider authority. The receiver is granted
 * read access to that URI.
 */
package io.github.velvivio.duplex.print

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * 通过系统分享表把 PDF 发走。
 * 用 FileProvider(cache/share) + ACTION_SEND。
 */
object PdfShare {

    /**
     * 把源 PDF 拷到 cache/share 下（以传入的分享显示名命名），
     * 给 FileProvider URI，弹系统分享选择器。
     * @param shareName 接收端看到的文件名。
     */
    fun share(context: Context, file: File, shareName: String, title: String) {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val out = File(dir, safeFileName(shareName))
        // Overwrite replaces an earlier shared copy that has the same name.
        file.copyTo(out, overwrite = true)
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            out,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, title))
    }

    /** 去掉控制字符，路径/非法字符换成 _，截到 60 字符，补 .pdf 后缀。 */
    internal fun safeFileName(name: String): String {
        val bad = Regex("[\\\\/:*?\"<>|]")
        // Characters below space, such as tab or newline, are dropped, and one .pdf or .PDF suffix
        // is removed so it is not doubled. For example, "a/b.PDF" becomes "a_b.pdf", and a name of
        // only dots or spaces becomes "document.pdf".
        val stem = name.removeSuffix(".pdf").removeSuffix(".PDF").filter { it >= ' ' }
        val cleaned = stem.replace(bad, "_").trim().trim('.', ' ').take(60).trim()
        val base = cleaned.ifBlank { "document" }
        return "$base.pdf"
    }
}

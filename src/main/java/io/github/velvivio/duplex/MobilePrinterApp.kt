package io.github.velvivio.duplex

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * 应用级 Application 类。
 *
 * 负责初始化 PDFBox-Android 的资源加载器。
 */
class MobilePrinterApp : Application() {
    override fun onCreate() {
        // Runs before any activity starts, so PDFBox is ready for every screen.
        super.onCreate()
        // PDFBox-Android 需要在使用前初始化资源加载器
        PDFBoxResourceLoader.init(applicationContext)
    }
}

package io.github.velvivio.duplex.ui.printer

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import io.github.velvivio.duplex.pdf.PdfPageRenderer

// A page that fails to render leaves the state as null.
private suspend fun ProduceStateScope<Bitmap?>.renderPageToState(
    renderer: PdfPageRenderer,
    index: Int,
    widthPx: Int,
) {
    // runCatching also catches cancellation, so a cancelled render writes null instead of
    // propagating.
    value = runCatching { renderer.renderPage(index, widthPx) }.getOrNull()
}

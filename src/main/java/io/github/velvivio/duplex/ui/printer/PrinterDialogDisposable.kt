/*
 * Calls the given stop-discovery callback when the owning DisposableEffect is disposed.
 */
package io.github.velvivio.duplex.ui.printer

import androidx.compose.runtime.DisposableEffectResult

class PrinterDialogDisposable(
    private val onStopDiscovery: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onStopDiscovery()
    }
}

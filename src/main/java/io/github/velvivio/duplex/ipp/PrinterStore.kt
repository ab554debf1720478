/*
 * Keeps one selected printer in a private SharedPreferences file and mirrors it in a StateFlow.
 * The flow starts with whatever load reads at construction, and select writes the fields, or
 * clears them on null, before updating the flow.
 */
package io.github.velvivio.duplex.ipp

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists the chosen printer across launches. */
class PrinterStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("printer", Context.MODE_PRIVATE)

    /**
     * load runs once here; later changes reach the flow only through select.
     */
    private val _selected = MutableStateFlow(load())
    val selected: StateFlow<IppPrinter?> = _selected.asStateFlow()

    fun select(printer: IppPrinter?) {
        if (printer == null) {
            // Clearing removes every key in this file, so a later load finds no host and returns
            // null.
            prefs.edit().clear().apply()
        } else {
            prefs.edit()
                .putString(KEY_NAME, printer.name)
                .putString(KEY_HOST, printer.host)
                .putInt(KEY_PORT, printer.port)
                .putString(KEY_PATH, printer.resourcePath)
                .apply()
        }
        // apply writes in the background, but the flow changes at once.
        _selected.value = printer
    }

    private fun load(): IppPrinter? {
        // Host is the only required field; a missing name falls back to the host, port to 631 and
        // path to "ipp/print".
        val host = prefs.getString(KEY_HOST, null) ?: return null
        return IppPrinter(
            name = prefs.getString(KEY_NAME, host) ?: host,
            host = host,
            port = prefs.getInt(KEY_PORT, 631),
            resourcePath = prefs.getString(KEY_PATH, "ipp/print") ?: "ipp/print",
        )
    }

    private companion object {
        const val KEY_NAME = "name"
        const val KEY_HOST = "host"
        const val KEY_PORT = "port"
        const val KEY_PATH = "path"
    }
}

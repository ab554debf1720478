/*
 * Keeps the even-side calibration in private shared preferences and mirrors it in a StateFlow that
 * starts from the stored values. Each setter writes the preference first and then publishes a
 * copied settings object, so observers and storage stay in step.
 */
package io.github.velvivio.duplex.print

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CalibrationStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("calibration", Context.MODE_PRIVATE)

    /**
     * The fallbacks true and false match the CalibrationSettings defaults, so a fresh install
     * reads the same as the state after reset.
     */
    private val _state = MutableStateFlow(
        CalibrationSettings(
            evenReversed = prefs.getBoolean(KEY_REVERSED, true),
            evenRotate180 = prefs.getBoolean(KEY_ROTATE, false),
        )
    )
    val state: StateFlow<CalibrationSettings> = _state.asStateFlow()

    fun setEvenReversed(v: Boolean) {
        prefs.edit().putBoolean(KEY_REVERSED, v).apply()
        _state.value = _state.value.copy(evenReversed = v)
    }

    fun setEvenRotate180(v: Boolean) {
        prefs.edit().putBoolean(KEY_ROTATE, v).apply()
        _state.value = _state.value.copy(evenRotate180 = v)
    }

    fun reset() {
        prefs.edit().clear().apply()
        _state.value = CalibrationSettings()
    }

    private companion object {
        const val KEY_REVERSED = "evenReversed"
        const val KEY_ROTATE = "evenRotate180"
    }
}

/*
 * Wraps content in MaterialTheme with the stock Material 3 light or dark color scheme, picked from
 * the system dark-theme setting.
 */
package io.github.velvivio.duplex.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** 应用主题：Material 3 默认配色，随系统深浅色切换。 */
@Composable
fun MobilePrinterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

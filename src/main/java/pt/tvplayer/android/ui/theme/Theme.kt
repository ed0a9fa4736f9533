/*
 * Defines one fixed dark Material 3 color scheme and a composable that wraps content in
 * MaterialTheme with it, whatever the system dark-mode setting.
 */
package pt.tvplayer.android.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are overridden, and every other role keeps its darkColorScheme default.
 */
private val TvColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF5B8CFF),
    onPrimary = Color.White,
    secondary = Color(0xFF56D6C9),
    tertiary = Color(0xFFFFC857),
    background = Color(0xFF080B12),
    onBackground = Color.White,
    surface = Color(0xFF121722),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1B2330),
)

@Composable
fun TVPlayerTheme(content: @Composable () -> Unit) {
    // No typography or shapes are passed, so MaterialTheme's defaults apply to them.
    MaterialTheme(
        colorScheme = TvColors,
        content = content,
    )
}

package pt.tvplayer.android.ui

import androidx.compose.ui.graphics.Color

/** The app's orange accent, the 0xFFFF8A00 that MainActivity also uses. */
val NetsatOrange = Color(0xFFFF8A00)

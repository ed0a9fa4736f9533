package pt.tvplayer.android.ui

import androidx.compose.ui.graphics.Color

/** The app's orange accent. */
val NetsatOrange = Color(0xFFFF8A00)

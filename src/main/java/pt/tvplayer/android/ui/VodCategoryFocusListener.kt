package pt.tvplayer.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Stores whether the category column item currently has focus.
 */
internal class VodCategoryFocusListener(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Only isFocused is stored, so focus held by a child reads as false.
        focused.value = focusState.isFocused
    }
}

/*
 * Copies each focus change's isFocused into a shared MutableState, letting readers recompose on
 * focus.
 */
package pt.tvplayer.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class LoginFocusChangedHandler(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}

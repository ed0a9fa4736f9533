/*
 * Draws one login profile inside a card: an account icon, then the username, with an EXPIRADA
 * label beneath it when the profile has expired. Colors switch to the focused palette while the
 * shared focused state is true, and icon and text shrink slightly when phoneLandscape is set. This
 * class only reads the focused state, so something else must write it.
 */
package pt.tvplayer.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.tvplayer.android.data.LocalRepository

/**
 * Reading focused.value during composition makes any change to it recompose this content with the
 * other colors.
 */
internal class LoginProfileCardContent(
    private val phoneLandscape: Boolean,
    private val focused: MutableState<Boolean>,
    private val profile: LocalRepository.LoginProfile,
    private val profileExpired: Boolean,
) {
    /**
     * As a ColumnScope extension, it can only be called inside a Column's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, with no content description; in phone landscape it is 30dp,
            // otherwise 34dp, and its tint is black when focused.
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = null,
                modifier = Modifier.size(if (phoneLandscape) 30.dp else 34.dp),
                tint = if (focused.value) Color.Black else NetsatOrange,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives this column the row width left after the icon and the 8dp spacer,
            // so a long username ends in an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = profile.username,
                    color = if (focused.value) Color.Black else Color.White,
                    fontSize = if (phoneLandscape) 14.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The label appears only for expired profiles, and its color also depends on
                // focus.
                if (profileExpired) {
                    Text(
                        text = "EXPIRADA",
                        color = if (focused.value) Color(0xFF5C1717) else Color(0xFFE57373),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

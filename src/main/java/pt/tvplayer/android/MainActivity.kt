/*
 * Hosts the whole app in one activity: a fixed splash animation plays first, then the main player
 * screen is composed, and an update dialog is layered over it whenever an update description is
 * held in state. The update check starts in the first composition, so it runs while the splash is
 * still animating, but its dialog can only appear once the splash branch has been replaced. The
 * dialog and the download share updateDownloadState, which the download callback overwrites and
 * the buttons and labels read. Lifecycle callbacks keep the system bars hidden and tell the
 * playback registry to stop players on stop and release them on destroy.
 */
package pt.tvplayer.android

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import pt.tvplayer.android.ui.NetsatOrange
import pt.tvplayer.android.ui.OnBestPlaybackRegistry
import pt.tvplayer.android.ui.TVPlayerApp
import pt.tvplayer.android.ui.TVPlayerViewModel
import pt.tvplayer.android.ui.theme.TVPlayerTheme

/**
 * Single entry activity; every screen, including the splash and the update prompt, is drawn by
 * Compose inside setContent.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Painting the window dark before setContent means the area behind the first Compose frame
        // is dark rather than the theme's default window colour.
        window.setBackgroundDrawable(
            ColorDrawable(
                android.graphics.Color.rgb(
                    5,
                    6,
                    7
                )
            )
        )

        // Called before the content is set so the first frame already lays out without status and
        // navigation bars.
        enableImmersiveMode()

        setContent {

            TVPlayerTheme {
                // Holds the update to offer; a non-null value is what makes the dialog below
                // appear, and assigning null is the only way the dialog is removed.
                var availableUpdate by remember {
                    mutableStateOf<OnBestUpdateInfo?>(
                        null
                    )
                }

                var updateChecked by remember { mutableStateOf(false) }

                // Shared between the confirm button, the dismiss rules and the message text; it
                // starts inactive with progress 0 and an empty message, so none of the
                // download-related lines show until a download begins.
                var updateDownloadState by remember {
                    mutableStateOf(
                        OnBestDownloadState(
                            active = false,
                            progress = 0,
                            message = ""
                        )
                    )
                }

                // The update manifest is checked once; a newer version fills availableUpdate
                LaunchedEffect(Unit) {

                    updateChecked = true

                    // Because this effect is keyed on Unit it runs once per composition lifetime,
                    // in parallel with the splash effect below rather than after it.
                    availableUpdate = OnBestUpdateManager.check(this@MainActivity)

                }

                // Flipped to false only at the end of the splash coroutine, which swaps the splash
                // branch for the main app branch.
                var showOnBestStartup by remember { mutableStateOf(true) }

                // Starts fully transparent so the logo fades in instead of popping.
                val logoAlpha = remember { Animatable(0f) }

                // Starts at 0.88, so the logo grows by 12% to its full 170dp size.
                val logoScale = remember { Animatable(0.88f) }

                // Fraction from 0 to 1 fed into fillMaxWidth of the inner bar; 0.5 fills 110dp of
                // the 220dp track.
                val loadingProgress = remember { Animatable(0f) }

                // The two branches are exclusive, so the view model and the main UI are not
                // created until the splash is finished.
                if (showOnBestStartup) {

                    // Each animateTo suspends until done, so the steps run one after another: 300
                    // + 350 + 850 + 220 = 1720 ms before the main screen appears, independent of
                    // any real loading.
                    LaunchedEffect(Unit) {

                        // Fade-in runs before the scale-up, so the logo becomes visible while
                        // still at 0.88.
                        logoAlpha.animateTo(
                            1f,
                            animationSpec = tween(
                                durationMillis = 300
                            )
                        )

                        logoScale.animateTo(
                            1f,
                            animationSpec = tween(
                                durationMillis = 350
                            )
                        )

                        // The bar fills only after the logo has settled, so it is empty for the
                        // first 650 ms.
                        loadingProgress.animateTo(
                            1f,
                            animationSpec = tween(
                                durationMillis = 850
                            )
                        )

                        // Only the Image reads logoAlpha through graphicsLayer, so this fade-out
                        // hides the logo while the bar and the text stay fully visible until the
                        // branch switch.
                        logoAlpha.animateTo(
                            0f,
                            animationSpec = tween(
                                durationMillis = 220
                            )
                        )

                        // Changing this state ends the splash branch; the effect itself leaves
                        // composition with it, which is harmless because this is its last step.
                        showOnBestStartup = false
                    }

                    // Black full-screen box that centres the logo, progress bar and caption as one
                    // column.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Color.Black
                            ),
                        contentAlignment = Alignment.Center
                    ) {

                        Column(
                            horizontalAlignment =
                                Alignment.CenterHorizontally
                        ) {

                            // graphicsLayer applies scale and alpha at draw time, so the animation
                            // changes neither the 170dp layout size nor the spacing below it.
                            Image(
                                painter = painterResource(
                                    R.drawable.onbest_splash_icon
                                ),
                                contentDescription = "OnBest",
                                modifier = Modifier
                                    .size(170.dp)
                                    .graphicsLayer(
                                        scaleX = logoScale.value,
                                        scaleY = logoScale.value,
                                        alpha = logoAlpha.value
                                    )
                            )

                            Spacer(
                                modifier = Modifier.height(
                                    28.dp
                                )
                            )

                            // Fixed 220dp by 4dp track; RoundedCornerShape(50) is a percentage,
                            // giving fully rounded 2dp ends.
                            Box(
                                modifier = Modifier
                                    .width(220.dp)
                                    .height(4.dp)
                                    .clip(
                                        RoundedCornerShape(
                                            50
                                        )
                                    )
                                    .background(
                                        Color(
                                            0xFF252525
                                        )
                                    )
                            ) {

                                // The inner fill is clipped with the same shape so its leading
                                // edge stays rounded as its width grows.
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(
                                            loadingProgress.value
                                        )
                                        .clip(
                                            RoundedCornerShape(
                                                50
                                            )
                                        )
                                        .background(
                                            NetsatOrange
                                        )
                                )
                            }

                            Spacer(
                                modifier = Modifier.height(
                                    18.dp
                                )
                            )

                            // Static caption; it does not change with the progress value.
                            Text(
                                text = "Aplicativo a Carregar.....",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                } else {

                    // viewModel() is scoped to this activity, so the same instance survives
                    // recomposition and configuration changes.
                    val vm: TVPlayerViewModel = viewModel()

                    // The main UI is composed first, so the update dialog is drawn on top of it.
                    TVPlayerApp(vm)

                    // Remembered so the same requester stays attached to the confirm button across
                    // recompositions.
                    val requester = remember {

                        FocusRequester()

                    }

                    // Local snapshot of the update used both as the effect key and as the dialog
                    // condition in this composition.
                    val info =

                        availableUpdate

                    // Keyed on versionCode so focus is requested again only when a different
                    // update is offered, not on every recomposition caused by download progress.
                    LaunchedEffect(info?.versionCode) {

                        if (

                            availableUpdate != null

                        ) {

                            // Gives the dialog time to compose and attach the requester to the
                            // button before focus is requested.
                            delay(120)

                            // requestFocus throws if the requester is not yet attached to a
                            // composed node, so a failure here is swallowed instead of crashing
                            // the screen.
                            runCatching {

                                requester.requestFocus()

                            }

                        }

                    }

                    // Back and outside presses reach onDismissRequest; for a mandatory update or
                    // during a download they are ignored, so the dialog cannot be closed.
                    info?.let { update ->

                        AlertDialog(

                            onDismissRequest = {

                                if (

                                    !update.mandatory &&

                                    !updateDownloadState.active

                                ) {

                                    // Clearing the update removes the dialog; because the state is
                                    // remembered and the check effect does not run again, the
                                    // prompt does not reappear in this composition.
                                    availableUpdate =

                                        null

                                }

                            },

                            confirmButton = {

                                Button(

                                    onClick = {

                                        if (

                                            !updateDownloadState.active

                                        ) {

                                            // State is marked active before the download starts,
                                            // which disables the button at once and hides the
                                            // dismiss option, so a second press cannot start a
                                            // second download.
                                            updateDownloadState =

                                                OnBestDownloadState(

                                                    active =

                                                        true,

                                                    progress =

                                                        0,

                                                    message =

                                                        "A iniciar " +

                                                            "transferência..."

                                                )

                                            // Every state the manager reports replaces
                                            // updateDownloadState whole, which drives the button
                                            // label, its enabled flag and the coloured message
                                            // below.
                                            OnBestUpdateManager.startDownload(

                                                activity =

                                                    this@MainActivity,

                                                info = update,

                                                onState = { state ->

                                                    updateDownloadState =

                                                        state

                                                }

                                            )

                                        }

                                    },

                                    modifier =

                                        Modifier.focusRequester(

                                            requester

                                        ),

                                    enabled =

                                        !updateDownloadState.active,

                                    colors =

                                        ButtonDefaults.buttonColors(

                                            containerColor =

                                                NetsatOrange

                                        )

                                ) {

                                    // Label follows the shared state: inactive shows ATUALIZAR,
                                    // active with progress 0 shows the ellipsis, and progress 42
                                    // shows A TRANSFERIR 42%.
                                    Text(

                                        text =

                                            if (

                                                updateDownloadState.active

                                            ) {

                                                // Zero is treated as unknown progress, so no 0% is
                                                // ever displayed.
                                                if (

                                                    updateDownloadState.progress >

                                                        0

                                                ) {

                                                    "A TRANSFERIR " +

                                                        updateDownloadState.progress +

                                                        "%"

                                                } else {

                                                    "A TRANSFERIR..."

                                                }

                                            } else {

                                                "ATUALIZAR"

                                            },

                                        color =

                                            Color.Black,

                                        fontWeight =

                                            FontWeight.Bold

                                    )

                                }

                            },

                            dismissButton = {

                                if (

                                    !update.mandatory &&

                                    !updateDownloadState.active

                                ) {

                                    // Offered under the same conditions as onDismissRequest, so
                                    // the button and the back key agree on when the prompt may be
                                    // closed.
                                    OutlinedButton(

                                        onClick = {

                                            availableUpdate =

                                                null

                                        }

                                    ) {

                                        Text(

                                            "AGORA NÃO"

                                        )

                                    }

                                }

                            },

                            title = {

                                Text(

                                    "Atualização disponível"

                                )

                            },

                            text = {

                                Column(

                                    verticalArrangement =

                                        Arrangement.Top,

                                    horizontalAlignment =

                                        Alignment.Start

                                ) {

                                    // Always shown; versionName is concatenated as given, so its
                                    // text appears verbatim.
                                    Text(

                                        text =

                                            "Versão " +

                                                update.versionName +

                                                " disponível.",

                                        color = Color.White,

                                        fontWeight =

                                            FontWeight.Bold

                                    )

                                    // Notes and their spacer are skipped entirely when blank,
                                    // avoiding an empty gap.
                                    if (

                                        update.notes.isNotBlank()

                                    ) {

                                        Spacer(

                                            modifier =

                                                Modifier.height(10.dp)

                                        )

                                        Text(

                                            text = update.notes,

                                            color =

                                                Color(

                                                    0xFFD0D4DA

                                                )

                                        )

                                    }

                                    // The warning is only a label; the enforcement lives in the
                                    // dismiss button and onDismissRequest checks.
                                    if (

                                        update.mandatory

                                    ) {

                                        Spacer(

                                            modifier =

                                                Modifier.height(10.dp)

                                        )

                                        Text(

                                            text =

                                                "Esta atualização é obrigatória.",

                                            color =

                                                Color(

                                                    0xFFFFB347

                                                ),

                                            fontWeight =

                                                FontWeight.Bold

                                        )

                                    }

                                    // Appears only after a download has started, because the
                                    // initial state carries an empty message.
                                    if (

                                        updateDownloadState.message

                                            .isNotBlank()

                                    ) {

                                        Spacer(

                                            modifier =

                                                Modifier.height(12.dp)

                                        )

                                        // The failed flag only picks between two colours; the
                                        // message text itself comes unchanged from the download
                                        // state.
                                        Text(

                                            text =

                                                updateDownloadState.message,

                                            color =

                                                if (

                                                    updateDownloadState.failed

                                                ) {

                                                    Color(

                                                        0xFFFF7777

                                                    )

                                                } else {

                                                    Color(

                                                        0xFF7EE787

                                                    )

                                                },

                                            fontWeight =

                                                FontWeight.Bold

                                        )

                                    }

                                }

                            },

                            containerColor =

                                Color(

                                    0xFF171A22

                                )

                        )

                    }

                }

            }

        }

    }

    /**
     * Runs on every return to the foreground, including after leaving to grant a permission, so
     * the bars are hidden again before resumePending is called.
     */
    override fun onResume() {

        super.onResume()

        enableImmersiveMode()

        // A download that waited for the install permission continues here.
        OnBestUpdateManager.resumePending(this)

    }

    /**
     * Reapplying the flags when focus returns hides the bars again if another window or dialog
     * taking focus caused them to be shown.
     */
    override fun onWindowFocusChanged(
        hasFocus: Boolean
    ) {

        super.onWindowFocusChanged(
            hasFocus
        )

        // Nothing is done on focus loss; the flags are restored only once the window holds focus
        // again.
        if (hasFocus) {

            enableImmersiveMode()

        }

    }

    /**
     * Stopping players before super.onStop ends playback as soon as the activity is no longer
     * visible.
     */
    override fun onStop() {

        OnBestPlaybackRegistry.stopAll()

        super.onStop()

    }

    /**
     * Releasing in onDestroy, after the stop in onStop, hands back player resources only when the
     * activity itself is going away.
     */
    override fun onDestroy() {

        OnBestPlaybackRegistry.releaseAll()

        super.onDestroy()

    }

    /**
     * Uses the View system UI flags on the decor view together with transparent bar colours; it
     * must be repeated after events that can make the bars visible.
     */
    private fun enableImmersiveMode() {

        // FULLSCREEN and HIDE_NAVIGATION hide both bars, while the LAYOUT flags let content extend
        // beneath them so the layout does not jump when they briefly appear.
        window.decorView.systemUiVisibility =

            View.SYSTEM_UI_FLAG_FULLSCREEN or

                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or

                // With the sticky flag a swipe shows the bars only temporarily and they hide again
                // without clearing the flags.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or

                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or

                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or

                View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        // Transparent colours keep temporarily revealed bars from drawing a solid strip over the
        // full-screen content.
        window.statusBarColor =

            android.graphics.Color.TRANSPARENT

        window.navigationBarColor =

            android.graphics.Color.TRANSPARENT

    }
}

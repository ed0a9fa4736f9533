package pt.tvplayer.android.ui

import android.view.*
import androidx.activity.compose.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.viewinterop.*
import androidx.lifecycle.*
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.*
import kotlinx.coroutines.*
import android.view.KeyEvent as AndroidKeyEvent

/**
 * One ExoPlayer per candidate list: a new list (another channel or programme) makes a new player.
 * Errors and, for live streams, the end of the stream go through PlayerListener/requestReconnect
 * to the next candidate; when onEnded is given, the end of playback calls it instead.
 */
@Composable
internal fun StreamPlayer(
    candidates: List<String>,
    modifier: Modifier = Modifier,
    startPositionMs: Long = 0L,
    onProgress: (positionMs: Long, durationMs: Long) -> Unit = { _, _ -> },
    onEnded: (() -> Unit)? = null,
) = key(candidates) {
    val context = LocalContext.current
    val progress by rememberUpdatedState(onProgress)
    val ended by rememberUpdatedState(onEnded)
    val player = remember { OnBestPlaybackRegistry.register(PlayerManager.create(context)) }
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val playbackMessage = remember { mutableStateOf("") }
    val notPlayingSince = remember { mutableLongStateOf(0L) }
    val bufferingSince = remember { mutableLongStateOf(0L) }
    val reconnectPending = remember { mutableStateOf(false) }
    val candidateIndex = remember { mutableIntStateOf(0) }
    val reconnectAttempt = remember { mutableIntStateOf(0) }
    val reconnectGeneration = remember { mutableIntStateOf(0) }
    val audioPlaying = remember { mutableStateOf(false) }
    val hasVideoTrack = remember { mutableStateOf(false) }
    val lastPosition = remember { mutableLongStateOf(startPositionMs) }
    val prepared = remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    fun report() {
        if (player.currentPosition > 0) lastPosition.longValue = player.currentPosition
        progress(player.currentPosition, player.duration.coerceAtLeast(0L))
    }

    DisposableEffect(player) {
        val release = PlaybackRelease(player)
        onDispose {
            runCatching { report() }
            release.dispose()
        }
    }
    DisposableEffect(player) {
        // Added before PlayerListener: a final end blocks the reconnect that listener would start.
        val endListener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val callback = ended
                if (state == Player.STATE_ENDED && callback != null) {
                    reconnectPending.value = true
                    callback()
                }
            }
        }
        val listener = PlayerListener(
            player, playbackState, playbackMessage, notPlayingSince, bufferingSince, candidates,
            reconnectPending, candidateIndex, reconnectAttempt, reconnectGeneration, audioPlaying, hasVideoTrack,
        )
        player.addListener(endListener)
        player.addListener(listener)
        val removal = PlayerListenerRemoval(player, listener)
        onDispose {
            player.removeListener(endListener)
            removal.dispose()
        }
    }
    // MainActivity.onStop stops every player and clears its items; back on screen, start again.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && prepared.value && player.mediaItemCount == 0) reconnectGeneration.intValue++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Generation 0 is the first start; each reconnect bumps it and prepares the next candidate.
    LaunchedEffect(reconnectGeneration.intValue) {
        val generation = reconnectGeneration.intValue
        val url = candidates.getOrNull(candidateIndex.intValue) ?: return@LaunchedEffect
        if (generation > 0) delay(1_500)
        val start = if (generation == 0 || onEnded != null) lastPosition.longValue else 0L
        notPlayingSince.longValue = 0L
        bufferingSince.longValue = 0L
        val item = MediaItem.fromUri(url)
        if (start > 0) player.setMediaItem(item, start) else player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = true
        reconnectPending.value = false
        prepared.value = true
    }
    // Progress every 5 s while playing; a stall of 20 s (buffering, or ready but not playing)
    // counts as a lost stream.
    LaunchedEffect(player) {
        var ticks = 0
        while (true) {
            delay(1_000)
            ticks++
            if (player.isPlaying && ticks % 5 == 0) report()
            val now = System.currentTimeMillis()
            val stalledSince = listOf(bufferingSince.longValue, notPlayingSince.longValue).filter { it > 0 }.minOrNull()
            if (stalledSince != null && now - stalledSince > 20_000 && !player.isPlaying) {
                requestReconnect(
                    candidates, reconnectPending, candidateIndex, reconnectAttempt,
                    playbackMessage, reconnectGeneration, isErrorRecovery = true,
                )
            }
        }
    }
    Box(modifier.background(Color.Black)) {
        AndroidView(
            factory = { ctx -> SurfaceView(ctx).also { view -> runCatching { player.setVideoSurfaceView(view) } } },
            modifier = Modifier.fillMaxSize(),
        )
        val text = when {
            candidates.isEmpty() -> "Sem endereço de reprodução disponível."
            playbackMessage.value.isNotBlank() -> playbackMessage.value
            playbackState.intValue == Player.STATE_BUFFERING -> "A carregar..."
            audioPlaying.value && !hasVideoTrack.value -> "A reproduzir áudio"
            else -> ""
        }
        if (text.isNotEmpty()) {
            Text(text, color = Color.White, fontSize = 18.sp, modifier = Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun PlayerButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.padding(end = 8.dp)) { Text(label) }
}

@Composable
private fun PlayerTitle(title: String, subtitle: String) {
    Column(Modifier.background(Color(0xAA000000)).padding(12.dp)) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFFD0D4DA))
    }
}

@Composable
internal fun LivePlayerScreen(vm: TVPlayerViewModel) {
    val channel = vm.selectedChannel
    var showList by remember { mutableStateOf(false) }
    var digits by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    val rootFocus = remember { FocusRequester() }
    BackHandler { if (showList) showList = false else vm.returnFromLivePlayer() }
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }
    // Digits typed on the remote are gathered for 2 s, then the channel with that number is opened.
    LaunchedEffect(digits) {
        if (digits.isEmpty()) return@LaunchedEffect
        delay(2_000)
        val number = digits.toIntOrNull()
        digits = ""
        notice = ""
        if (number != null && !vm.switchToChannelNumber(number) && vm.parentalPendingLiveGroup == null) {
            notice = "Canal $number não encontrado."
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                if (native.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                when (native.keyCode) {
                    in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9 -> {
                        digits = (digits + (native.keyCode - AndroidKeyEvent.KEYCODE_0)).takeLast(4); true
                    }
                    AndroidKeyEvent.KEYCODE_CHANNEL_UP, AndroidKeyEvent.KEYCODE_PAGE_UP -> { vm.switchChannel(1); true }
                    AndroidKeyEvent.KEYCODE_CHANNEL_DOWN, AndroidKeyEvent.KEYCODE_PAGE_DOWN -> { vm.switchChannel(-1); true }
                    else -> false
                }
            }
            .focusRequester(rootFocus)
            .onKeyEvent { event ->
                // Reached only when no button has focus: up/down zap, OK opens the channel list.
                val native = event.nativeKeyEvent
                if (native.action != AndroidKeyEvent.ACTION_DOWN || showList) return@onKeyEvent false
                when (native.keyCode) {
                    AndroidKeyEvent.KEYCODE_DPAD_UP -> { vm.switchChannel(1); true }
                    AndroidKeyEvent.KEYCODE_DPAD_DOWN -> { vm.switchChannel(-1); true }
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> { showList = true; true }
                    else -> false
                }
            }
            .focusable()
    ) {
        if (channel == null) {
            Text("Nenhum canal selecionado.", color = Color.White, modifier = Modifier.align(Alignment.Center))
        } else {
            val candidates = remember(channel) { vm.livePlaybackCandidates(channel) }
            StreamPlayer(candidates, Modifier.fillMaxSize())
            val programme = vm.nowNext(channel).now ?: vm.programmingForChannel(channel).now
            Column(Modifier.align(Alignment.TopStart).padding(16.dp)) {
                PlayerTitle("${channel.number}  ${channel.name}", programme?.let { "Agora: ${it.title}" }.orEmpty())
                if (digits.isNotEmpty()) Text("Canal: $digits", color = Color.White, fontSize = 28.sp)
                (vm.message ?: notice.ifBlank { null })?.let { Text(it, color = Color(0xFFFFB347)) }
            }
        }
        Row(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            PlayerButton("Canal -") { vm.switchChannel(-1) }
            PlayerButton("Canal +") { vm.switchChannel(1) }
            PlayerButton("Lista de canais") { showList = !showList }
            PlayerButton("Voltar") { vm.returnFromLivePlayer() }
        }
        if (showList) {
            LazyColumn(
                Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.5f).fillMaxHeight().background(Color(0xE0121722)).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                item { Text("Lista de canais", color = Color.White, fontWeight = FontWeight.Bold) }
                items(vm.visibleLiveChannels()) { item ->
                    val current = item.id == channel?.id
                    Text(
                        "${item.number}  ${item.name}",
                        color = if (current) NetsatOrange else Color.White,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { if (vm.switchToChannelFromPlayer(item)) showList = false }
                            .padding(8.dp),
                    )
                }
            }
        }
        vm.parentalPendingLiveGroup?.let { group ->
            ParentalPinDialog("Categoria protegida: ${vm.displayCategoryName(group)}", { vm.unlockPendingLiveCategory(it) }) {
                vm.clearPendingLiveCategory()
            }
        }
    }
}

@Composable
internal fun CatchupPlayerScreen(vm: TVPlayerViewModel) {
    val channel = vm.selectedCatchupChannel
    val programme = vm.selectedCatchupProgramme
    var notice by remember(programme) { mutableStateOf("") }
    BackHandler { vm.returnFromCatchupPlayer() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (channel == null || programme == null) {
            Text("Nenhum programa selecionado.", color = Color.White, modifier = Modifier.align(Alignment.Center))
        } else {
            val candidates = remember(channel, programme) { vm.catchupPlaybackCandidates(channel, programme) }
            StreamPlayer(
                candidates,
                Modifier.fillMaxSize(),
                onEnded = { if (!vm.playNextCatchupProgramme()) vm.returnFromCatchupPlayer() },
            )
            Column(Modifier.align(Alignment.TopStart).padding(16.dp)) {
                PlayerTitle(programme.title, "${channel.name}  ${timeRange(programme)}")
                if (notice.isNotBlank()) Text(notice, color = Color(0xFFFFB347))
                if (candidates.isEmpty()) Text("Este programa não está disponível em Catch Up.", color = Color(0xFFFFB347))
                if (vm.catchupAutomaticNextTransition) {
                    Text("A reproduzir o programa seguinte: ${programme.title}", color = Color.White)
                    LaunchedEffect(programme) {
                        delay(5_000)
                        vm.clearCatchupAutomaticNextTransition()
                    }
                }
            }
        }
        Row(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            PlayerButton("Programa seguinte") {
                if (!vm.playNextCatchupProgramme()) notice = "Não há programa seguinte disponível."
            }
            PlayerButton("Voltar") { vm.returnFromCatchupPlayer() }
        }
    }
}

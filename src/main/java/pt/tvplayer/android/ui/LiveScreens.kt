package pt.tvplayer.android.ui

import androidx.activity.compose.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.text.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.*
import kotlinx.coroutines.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import pt.tvplayer.android.data.Channel
import pt.tvplayer.android.data.EpgProgramme
import pt.tvplayer.android.data.Screen

private val Muted = Color(0xFFB0B6C0)

private fun hhmm(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

internal fun timeRange(p: EpgProgramme): String = "${hhmm(p.startMillis)} - ${hhmm(p.stopMillis)}"

/** PIN prompt shared by the live screens; onConfirm returns false for a wrong PIN. */
@Composable
internal fun ParentalPinDialog(title: String, onConfirm: (String) -> Boolean, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text("Introduza o PIN parental.")
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8); error = false },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (error) Text("PIN incorreto.", color = Color(0xFFFF7777))
            }
        },
        confirmButton = { Button(onClick = { error = !onConfirm(pin) }) { Text("Confirmar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

@Composable
private fun ItemRow(
    title: String,
    subtitle: String = "",
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxWidth()
            .background(if (focused) Color(0xFF2A3445) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(title, color = if (selected) NetsatOrange else Color.White, fontWeight = if (selected) FontWeight.Bold else null)
        if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 13.sp)
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

private fun nowNextText(vm: TVPlayerViewModel, channel: Channel): String {
    val nn = vm.nowNext(channel).takeIf { it.now != null || it.next != null } ?: vm.programmingForChannel(channel)
    return listOfNotNull(nn.now?.let { "Agora: ${it.title}" }, nn.next?.let { "Depois: ${it.title}" }).joinToString("  ·  ")
}

/** Live categories need the PIN for adult channels unless their group is unlocked. */
private fun choose(vm: TVPlayerViewModel, channel: Channel, returnTo: Screen) {
    if (vm.isAdultCategory(channel.group) && !vm.isLiveAdultUnlocked(channel.group)) {
        vm.prepareAdultChannelPin(channel)
        vm.parentalPendingReturnScreen = returnTo
    } else {
        vm.play(channel, returnTo)
    }
}

@Composable
private fun ParentalDialogs(vm: TVPlayerViewModel) {
    vm.parentalPendingLiveGroup?.let { group ->
        ParentalPinDialog("Categoria protegida: ${vm.displayCategoryName(group)}", { vm.unlockPendingLiveCategory(it) }) {
            vm.clearPendingLiveCategory()
        }
    }
    vm.parentalPendingChannel?.let { channel ->
        ParentalPinDialog("Canal protegido: ${channel.name}", { vm.unlockAndPlayPendingChannel(it) }) {
            vm.clearParentalPendingChannel()
        }
    }
}

private enum class LiveMode { GROUP, FAVORITES, RECENT }

@Composable
internal fun LiveScreen(vm: TVPlayerViewModel) {
    // Back from a channel opened in Favoritos returns to Favoritos, on that channel.
    var mode by remember { mutableStateOf(if (vm.favoriteReturnChannelKey != null) LiveMode.FAVORITES else LiveMode.GROUP) }
    var query by remember { mutableStateOf("") }
    val groups = vm.groups()
    BackHandler { vm.leaveParentalProtectedArea(); vm.go(Screen.HOME) }
    LaunchedEffect(groups) {
        // "Todos" and stale names stand for every group.
        if (groups.isNotEmpty() && vm.selectedGroup.isNotBlank() && vm.selectedGroup !in groups) vm.requestLiveCategory("")
    }
    LaunchedEffect(vm.selectedGroup) { vm.onLiveCategoryChanged(vm.selectedGroup) }
    LaunchedEffect(vm.favoriteNotice) {
        if (vm.favoriteNotice != null) { delay(2_500); vm.clearFavoriteNotice() }
    }
    val channels = when (mode) {
        LiveMode.GROUP -> vm.filteredChannels(query)
        LiveMode.FAVORITES -> vm.favoriteChannels().filter { query.isBlank() || it.name.contains(query, true) }
        LiveMode.RECENT -> vm.recentChannels().filter { query.isBlank() || it.name.contains(query, true) }
    }
    val returnKey = vm.favoriteReturnChannelKey
    val current = vm.selectedChannel
    val focusIndex = channels.indexOfFirst {
        if (mode == LiveMode.FAVORITES && returnKey != null) vm.favoriteChannelKey(it) == returnKey else it.id == current?.id
    }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = focusIndex.coerceAtLeast(0))
    val returnFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        withFrameNanos { }
        if (focusIndex >= 0) runCatching { returnFocus.requestFocus() }
        vm.clearFavoriteReturnChannel()
    }
    Row(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
        Column(Modifier.weight(0.35f).fillMaxHeight()) {
            Heading("TV em direto")
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    ItemRow("Todos", selected = mode == LiveMode.GROUP && vm.selectedGroup.isBlank()) {
                        mode = LiveMode.GROUP
                        vm.requestLiveCategory("")
                    }
                }
                item { ItemRow("Favoritos", selected = mode == LiveMode.FAVORITES) { mode = LiveMode.FAVORITES } }
                item { ItemRow("Recentes", selected = mode == LiveMode.RECENT) { mode = LiveMode.RECENT } }
                items(groups) { group ->
                    ItemRow(vm.displayCategoryName(group), selected = mode == LiveMode.GROUP && vm.selectedGroup == group) {
                        mode = LiveMode.GROUP
                        vm.requestLiveCategory(group)
                    }
                }
            }
        }
        Column(Modifier.weight(0.65f).fillMaxHeight().padding(start = 12.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Pesquisar canal") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            (vm.favoriteNotice ?: vm.message)?.let { Text(it, color = NetsatOrange, modifier = Modifier.padding(vertical = 4.dp)) }
            if (channels.isEmpty()) {
                Text(
                    when {
                        mode == LiveMode.FAVORITES -> "Ainda não tem canais favoritos."
                        mode == LiveMode.RECENT -> "Ainda não viu nenhum canal."
                        vm.loading -> "A carregar canais..."
                        else -> "Nenhum canal encontrado."
                    },
                    color = Muted,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                items(channels.size) { index ->
                    val channel = channels[index]
                    Column {
                        ItemRow(
                            "${channel.number}  ${channel.name}",
                            nowNextText(vm, channel),
                            modifier = if (index == focusIndex) Modifier.focusRequester(returnFocus) else Modifier,
                        ) {
                            if (mode == LiveMode.FAVORITES) vm.rememberFavoriteReturnChannel(channel)
                            choose(vm, channel, Screen.LIVE)
                        }
                        Row {
                            val favorite = channel.id in vm.favorites
                            TextButton(onClick = { vm.toggleFavorite(channel) }) {
                                Text(if (favorite) "★ Favorito" else "☆ Favorito", color = if (favorite) NetsatOrange else Muted)
                            }
                            if (vm.canOfferCatchup(channel)) {
                                TextButton(onClick = { vm.openCatchup(channel) }) { Text("Catch Up") }
                            }
                        }
                    }
                }
            }
        }
    }
    ParentalDialogs(vm)
}

@Suppress("UNCHECKED_CAST")
private fun <T> keysOf(items: List<T>, key: (T) -> Any): (Int) -> Any =
    GuideItemsKeyLookup({ key(it as T) }, items) as (Int) -> Any

@Composable
private fun ProgrammeLine(p: EpgProgramme, onClick: (() -> Unit)? = null) {
    val text = "${timeRange(p)}  ${p.title}"
    if (onClick == null) {
        Text(text, color = Color.White, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    } else {
        ItemRow(text, "Ver em Catch Up", onClick = onClick)
    }
}

@Composable
internal fun GuideScreen(vm: TVPlayerViewModel) {
    val all = vm.visibleLiveChannels()
    val entryFilter = vm.guideEntryFilterGroup.orEmpty()
    val categories = if (entryFilter.isNotBlank()) listOf(entryFilter) else vm.groups()
    val selectedGroup = vm.guideSelectedGroup?.takeIf { it in categories } ?: categories.firstOrNull().orEmpty()
    val channels = all.filter { it.group.ifBlank { "Outros" } == selectedGroup }
    val selected = channels.firstOrNull { it.id == vm.guideSelectedChannelId } ?: channels.firstOrNull()
    val categoryState = rememberLazyListState(vm.guideCategoryScrollIndex, vm.guideCategoryScrollOffset)
    val channelState = rememberLazyListState(vm.guideChannelScrollIndex, vm.guideChannelScrollOffset)
    val selectedChannelFocus = remember { FocusRequester() }
    BackHandler { vm.saveGuideSelection(); vm.go(Screen.HOME) }
    LaunchedEffect(categoryState) {
        snapshotFlow { categoryState.firstVisibleItemIndex to categoryState.firstVisibleItemScrollOffset }
            .collect(GuideCategoryScrollCollector(vm))
    }
    LaunchedEffect(channelState) {
        snapshotFlow { channelState.firstVisibleItemIndex to channelState.firstVisibleItemScrollOffset }
            .collect(GuideChannelScrollCollector(vm))
    }
    DisposableEffect(Unit) { onDispose { vm.saveGuideSelection() } }
    LaunchedEffect(selected?.id) { selected?.let { vm.requestDirectXtreamEpg(it) } }
    Row(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
        Column(Modifier.weight(0.3f).fillMaxHeight()) {
            Heading("Guia TV")
            LazyColumn(Modifier.fillMaxSize(), state = categoryState) {
                items(
                    count = categories.size,
                    key = keysOf(categories) { it },
                    contentType = GuideItemsContentTypeLookup(GuideItemsDefaultKey, categories),
                ) { index ->
                    val group = categories[index]
                    val focused = remember { mutableStateOf(false) }
                    Text(
                        vm.displayCategoryName(group),
                        color = if (group == selectedGroup) NetsatOrange else Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (focused.value) Color(0xFF2A3445) else Color.Transparent)
                            .onFocusChanged(GuideFocusListener(focused))
                            .onPreviewKeyEvent(GuideCategoryKeyHandler(all, vm, group, channelState, selectedChannelFocus))
                            .clickable(onClick = GuideCategorySelectAction(all, vm, group, channelState, selectedChannelFocus))
                            .padding(10.dp),
                    )
                }
            }
        }
        Column(Modifier.weight(0.3f).fillMaxHeight().padding(start = 8.dp)) {
            Row {
                TextButton(onClick = { vm.updateCurrentProgramming() }) { Text("Atualizar guia") }
            }
            if (vm.programmingLoading) Text("A carregar programação...", color = Muted)
            LazyColumn(Modifier.fillMaxSize(), state = channelState) {
                items(count = channels.size, contentType = GuideItemsContentTypeLookup(GuideItemsDefaultKey, channels)) { index ->
                    val channel = channels[index]
                    val isSelected = channel.id == selected?.id
                    val focused = remember { mutableStateOf(false) }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .then(if (isSelected) Modifier.focusRequester(selectedChannelFocus) else Modifier)
                            .background(if (focused.value) Color(0xFF2A3445) else Color.Transparent)
                            .onFocusChanged(GuideFocusListener(focused))
                            .onFocusChanged { if (it.isFocused) vm.selectGuideChannel(channel.id) }
                            .clickable {
                                // OK on the selected channel plays it; on another one it selects it.
                                if (isSelected) choose(vm, channel, Screen.GUIDE) else vm.selectGuideChannel(channel.id)
                            }
                            .padding(10.dp)
                    ) {
                        Text("${channel.number}  ${channel.name}", color = if (isSelected) NetsatOrange else Color.White)
                        nowNextText(vm, channel).ifBlank { null }?.let { Text(it, color = Muted, fontSize = 13.sp) }
                    }
                }
            }
        }
        Column(Modifier.weight(0.4f).fillMaxHeight().padding(start = 8.dp)) {
            vm.message?.let { Text(it, color = NetsatOrange) }
            if (selected == null) {
                Text("Sem canais nesta categoria.", color = Muted)
            } else {
                GuideDetails(vm, selected)
            }
        }
    }
    ParentalDialogs(vm)
}

@Composable
private fun ColumnScope.GuideDetails(vm: TVPlayerViewModel, channel: Channel) {
    Text("${channel.number}  ${channel.name}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Row {
        Button(onClick = { choose(vm, channel, Screen.GUIDE) }, modifier = Modifier.padding(end = 8.dp)) { Text("Ver em direto") }
        if (vm.canOfferCatchup(channel)) Button(onClick = { vm.openCatchup(channel) }) { Text("Catch Up") }
    }
    val nowNext = vm.programmingForChannel(channel).takeIf { it.now != null || it.next != null } ?: vm.nowNext(channel)
    val previous = vm.previousProgrammingForChannel(channel).sortedByDescending { it.startMillis }
    val future = vm.futureProgrammingForChannel(channel).filter { it.startMillis >= (nowNext.next?.stopMillis ?: 0L) }
    LazyColumn(Modifier.weight(1f)) {
        item { Text("Agora", color = NetsatOrange, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        item {
            nowNext.now?.let { ProgrammeLine(it) } ?: Text("Sem informação de programação.", color = Muted)
        }
        item { Text("A seguir", color = NetsatOrange, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        nowNext.next?.let { next -> item { ProgrammeLine(next) } }
        items(future) { ProgrammeLine(it) }
        if (previous.isNotEmpty()) {
            item { Text("Anteriores", color = NetsatOrange, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
            items(previous) { p -> ProgrammeLine(p) { vm.playGuideCatchup(channel, p) } }
        }
    }
}

@Composable
internal fun CatchupScreen(vm: TVPlayerViewModel) {
    val channels = vm.catchupChannels().ifEmpty { vm.visibleLiveChannels().filter { vm.canOfferCatchup(it) } }
    val channel = vm.selectedCatchupChannel
    BackHandler { vm.go(Screen.HOME) }
    Row(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
        Column(Modifier.weight(0.35f).fillMaxHeight()) {
            Heading("Catch Up")
            if (channels.isEmpty()) Text("Nenhum canal com Catch Up.", color = Muted)
            LazyColumn(Modifier.fillMaxSize()) {
                items(channels) { ch ->
                    ItemRow("${ch.number}  ${ch.name}", selected = ch.id == channel?.id) { vm.openCatchup(ch) }
                }
            }
        }
        Column(Modifier.weight(0.65f).fillMaxHeight().padding(start = 12.dp)) {
            if (channel == null) {
                Text("Escolha um canal.", color = Muted)
                return@Column
            }
            Text(channel.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            val days = vm.catchupAvailableDays(channel)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (day in 0..days) {
                    val label = when (day) {
                        0 -> "Hoje"
                        1 -> "Ontem"
                        else -> SimpleDateFormat("dd/MM", Locale.getDefault())
                            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -day) }.time)
                    }
                    TextButton(onClick = { vm.selectedCatchupDayOffset = day }) {
                        Text(label, color = if (day == vm.selectedCatchupDayOffset) NetsatOrange else Color.White)
                    }
                }
            }
            if (vm.catchupLoading) {
                Row {
                    Text("A carregar programas...", color = Muted, modifier = Modifier.padding(end = 8.dp))
                    TextButton(onClick = { vm.forceFinishCatchupLoading() }) { Text("Parar carregamento") }
                }
            }
            vm.message?.let { Text(it, color = NetsatOrange) }
            TextButton(onClick = { vm.runCatchupDiagnostics(channel) }) { Text("Diagnóstico") }
            if (vm.catchupDiagnosticText.isNotBlank()) {
                Text(
                    vm.catchupDiagnosticText, color = Muted, fontSize = 12.sp,
                    modifier = Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState()),
                )
            }
            val programmes = vm.catchupProgrammes(channel, vm.selectedCatchupDayOffset)
            if (!vm.catchupLoading && programmes.isEmpty()) Text("Sem programas neste dia.", color = Muted)
            LazyColumn(Modifier.fillMaxSize()) {
                items(programmes) { p ->
                    ItemRow("${timeRange(p)}  ${p.title}", p.description.take(120)) { vm.playCatchup(channel, p) }
                }
            }
        }
    }
}

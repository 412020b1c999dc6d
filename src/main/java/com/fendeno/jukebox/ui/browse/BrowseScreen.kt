/*
 * Renders the browse screen: a top bar, a breadcrumb for the current path and an animated grid of
 * the current folder's visible children, with a player bar laid over the bottom while playback is
 * active. BrowseScreen reads vm.ui, vm.currentFolder and vm.playback.state on each composition,
 * and it sends tile taps to vm.tapTile after asking for the notification permission and possibly
 * starting a card flight. One FlightController is shared three ways. Branch tiles record where a
 * flight starts, the breadcrumb records where it lands, and EnterFlightOverlay draws the flying
 * card above everything else. Grid sizes its tiles from folderFrame and its column count from the
 * width it is given. Its bottom padding is animated so content clears the player bar.
 */
package com.fendeno.jukebox.ui.browse

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxWithConstraints
import com.fendeno.jukebox.R
import com.fendeno.jukebox.library.CoverAspect
import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.library.visibleChildren
import com.fendeno.jukebox.ui.AppViewModel
import com.fendeno.jukebox.ui.BrandMark
import com.fendeno.jukebox.ui.Screen
import com.fendeno.jukebox.ui.Tap
import com.fendeno.jukebox.ui.player.NowPlayingBar
import com.fendeno.jukebox.ui.player.NowPlayingBarHeight
import com.fendeno.jukebox.ui.theme.AccentMid
import com.fendeno.jukebox.ui.theme.Bar
import java.io.File

/**
 * The dominant cover aspect among [children]. An empty folder or a tie between aspects
 * falls back to [CoverAspect.Square].
 */
fun folderFrame(children: List<Node>): CoverAspect {
    // The guard is needed because max() throws on an empty collection.
    if (children.isEmpty()) return CoverAspect.Square
    // Counts tiles per aspect and keeps the aspect only if it alone holds the highest count. For
    // example, Landscape, Landscape, Square gives Landscape=2 and Square=1, so the result is
    // Landscape. One Landscape and one Square tie at 1, so top holds two keys and the result is
    // Square.
    val counts = children.groupingBy { it.coverAspect }.eachCount()
    val max = counts.values.max()
    val top = counts.filterValues { it == max }.keys
    return if (top.size == 1) top.first() else CoverAspect.Square
}

/**
 * The main browse screen: top bar, breadcrumb and the folder grid, with the player bar
 * slid in/out at the bottom while playback is active.
 */
@Composable
fun BrowseScreen(vm: AppViewModel) {
    val ui = vm.ui
    val current = vm.currentFolder
    val playback = vm.playback.state

    val active = playback.active
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The grid's bottom padding clears the player bar and the navigation inset while playing, and
    // only the inset otherwise. With a 24 dp inset and playback active the target is
    // NowPlayingBarHeight + 24 + 8 dp, and when idle it is 24 + 16 = 40 dp. The 250 ms tween
    // matches the bar's slide-in time.
    val base = if (active) NowPlayingBarHeight + navBottom else navBottom
    val extra = if (active) 8.dp else 16.dp
    val gridBottom by animateDpAsState(targetValue = base + extra, animationSpec = tween(250), label = "gridBottom")

    // The returned lambda is called on every leaf tap, but it does real work only until the asked
    // flag has been set.
    val notify = rememberNotificationAsk(vm)
    val hapticFeedback = LocalHapticFeedback.current
    // Drives the card flight from a tapped tile to the breadcrumb header.
    val fly = remember { FlightController() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(vm)
            // With no current folder the column shows only the top bar, because the return leaves
            // the Column lambda early.
            val folder = current ?: return@Column
            val path = ui.path
            // The breadcrumb sits outside the AnimatedContent; its cover is hidden while
            // this folder is flying.
            val flyingHere = fly.isFlying(folder.file)
            // onCoverBounds stores the breadcrumb cover's bounds as the flight's destination only
            // when the flying node is this folder. Bounds reported for any other folder are
            // ignored.
            Breadcrumb(
                nodes = path,
                onJump = vm::jumpTo,
                modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                onCoverBounds = { b ->
                    val f = fly.flight
                    if (f != null && f.node.file == folder.file) f.to = b
                },
                hideCover = flyingHere,
            )
            val density = LocalDensity.current
            // The slide distance is converted to pixels because slideInVertically takes an offset
            // in pixels.
            val slide = with(density) { 24.dp.roundToPx() }
            // The key pairs the folder with the path depth. Going deeper, say from depth 2 to 3,
            // gives a positive offset, so the new grid rises from below. Going back gives a
            // negative offset, so it drops from above. The old grid only fades out, over the
            // shorter 120 ms.
            AnimatedContent(
                targetState = GridKey(folder, ui.path.size),
                transitionSpec = {
                    val sign = if (targetState.depth > initialState.depth) slide else -slide
                    (fadeIn(tween(200)) + slideInVertically(tween(200)) { sign }) togetherWith
                        fadeOut(tween(120))
                },
                label = "grid",
            ) { key ->
                // Render the entered folder's *current* listing from the (possibly just
                // refreshed) tree — a frozen snapshot would hide tiles added since entry.
                // AnimatedContent keeps this lambda as it was when the key first showed, so
                // the state is read here, not captured.
                val ui = vm.ui
                val playback = vm.playback.state
                // The path entry at index depth-1 is the node shown at this key's depth. It is
                // used only if it is still the same file, and otherwise the key's stored node
                // supplies the listing.
                val live = ui.path.getOrNull(key.depth - 1)
                val list = if (live != null && live.file == key.node.file) {
                    live.visibleChildren(vm.settings.allowVideos)
                } else {
                    key.node.visibleChildren(vm.settings.allowVideos)
                }
                when {
                    // Depth 1 is the library root, so an empty root gets the setup message and
                    // rescan button, while a deeper empty folder gets only the logo.
                    list.isEmpty() && key.depth == 1 -> EmptyRoot(vm)
                    list.isEmpty() -> EmptyFolder()
                    else -> Grid(
                        list = list,
                        highlighted = ui.highlighted,
                        playingFile = playback.current?.file,
                        fly = fly,
                        onTap = { node ->
                            if (node.isLeaf) notify()
                            // A tap on the highlighted branch starts the card flight.
                            if (node.isBranch && ui.highlighted == node.file) fly.start(node)
                            when (vm.tapTile(node)) {
                                // The flight was started before tapTile, so the highlighted check
                                // compared against the state from before the tap. Only
                                // Highlighted, Entered and Played produce a haptic pulse, and any
                                // other Tap result is silent.
                                Tap.Highlighted, Tap.Entered, Tap.Played ->
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                        },
                        onEdit = if (ui.editMode) { { node -> vm.openEdit(node) } } else null,
                        bottomPadding = gridBottom,
                        focusAllowed = ui.screen == Screen.Browse && !ui.playerExpanded,
                    )
                }
            }
        }
        // Drawn after the column so flying cards paint above the bar and the grid.
        EnterFlightOverlay(fly)
        // Player bar overlays the grid's bottom; the grid's contentPadding stops content under it.
        AnimatedVisibility(
            visible = active,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(tween(250)) { it } + fadeIn(tween(250)),
            exit = slideOutVertically(tween(200)) { it } + fadeOut(tween(200)),
        ) {
            // This uses the playback state read at the top of BrowseScreen, not the one read
            // inside the grid lambda.
            NowPlayingBar(
                playback,
                onPlayPause = vm.playback::togglePause,
                onStop = vm::stopPlayback,
                onSeek = vm.playback::seekTo,
                onOpen = vm::expandPlayer,
            )
        }
    }
}

/** Asks once for the notification permission when the first leaf is played. */
@Composable
private fun rememberNotificationAsk(vm: AppViewModel): () -> Unit {
    // Returns a lambda remembered against vm, context and launcher, so a new one is built only
    // when one of those changes.
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* the result is not used */ }
    return remember(vm, context, launcher) {
        {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // devices skip the request entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !vm.ui.notificationsAsked
            ) {
                // The asked flag is set before the grant check, so a device that already has the
                // permission is also marked and never checked again.
                vm.notificationsAsked()
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }
}

/**
 * The top bar paints its background under the status bar. Below that, a 72 dp row holds the volume
 * cluster at the start, with the sleep moon and the brand mark pushed to the end.
 */
@Composable
private fun TopBar(vm: AppViewModel) {
    val hapticFeedback = LocalHapticFeedback.current
    // Windows narrower than 600 dp get the compact brand mark.
    BoxWithConstraints(Modifier.fillMaxWidth().background(Bar)) {
        // A 540 dp wide window gives compact = true, and a 720 dp one gives false.
        val compact = maxWidth < 600.dp
        Column(Modifier.fillMaxWidth()) {
            // The bar's background runs under the status bar; this spacer carries the status inset.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            Row(
                Modifier.fillMaxWidth().height(72.dp)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                VolumeCluster(
                    volume = vm.settings.volume,
                    onVolume = vm::setVolume,
                )
                // The weighted spacer takes all the free width, which pushes the moon and the
                // brand mark to the row's end.
                Spacer(Modifier.weight(1f))
                // Sleep-timer indicator while the timer is armed; it pulses while the screen dims.
                if (vm.playback.sleep.armed) {
                    // The moon counts as dimming whenever the sleep dim level is above zero.
                    SleepMoon(dimming = vm.playback.sleep.dim > 0f)
                    Spacer(Modifier.width(12.dp))
                }
                // Long-pressing the brand opens admin, with a haptic pulse.
                val brandSource = remember { MutableInteractionSource() }
                // indication = null shows no press ripple. The label gives accessibility services
                // a name for the long-press action.
                val brandHint = stringResource(R.string.brand_hint)
                BrandMark(
                    Modifier.height(72.dp).combinedClickable(
                        interactionSource = brandSource,
                        indication = null,
                        onLongClickLabel = brandHint,
                        onLongClick = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.openAdmin()
                        },
                        onClick = {}, // no-op short click
                    ).padding(horizontal = 8.dp),
                    compact = compact,
                )
            }
        }
    }
}

/**
 * The "moon" indicator on the top bar while the sleep timer is armed. Steady at rest; it
 * pulses while the screen is dimming.
 */
@Composable
private fun SleepMoon(dimming: Boolean) {
    // The infinite transition is always running and moves alpha between 0.4 and 0.9 over 1500 ms
    // each way. Its value is applied only while dimming.
    val pulse = rememberInfiniteTransition(label = "moon")
    val alpha by pulse.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "moonAlpha",
    )
    Icon(
        imageVector = Icons.Rounded.Bedtime,
        // Painted indicator, not a button.
        contentDescription = stringResource(R.string.sleep_armed),
        // Pulses only while dimming, otherwise a steady tint.
        modifier = Modifier.size(32.dp),
        tint = AccentMid.copy(alpha = if (dimming) alpha else 0.85f),
    )
}

/**
 * Lays the listing out as a fixed-column lazy grid of tiles. Grid gives the first tile the entry
 * focus when a keyboard is in use, and it gives each branch tile a recorder that reports its
 * bounds to the flight controller.
 */
@Composable
private fun Grid(
    list: List<Node>,
    highlighted: File?,
    playingFile: File?,
    fly: FlightController,
    onTap: (Node) -> Unit,
    onEdit: ((Node) -> Unit)?,
    bottomPadding: Dp,
    focusAllowed: Boolean,
) {
    // The frame follows the dominant cover aspect of this folder.
    val frame = folderFrame(list)
    // The requester is remembered, so the same instance stays with whichever tile is first across
    // recompositions.
    val firstTile = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    val keyboardMode = inputModeManager.inputMode == InputMode.Keyboard
    // Focus the first tile on entry only under keyboard navigation, so touch users get no
    // focus halo.
    LaunchedEffect(list.firstOrNull()?.file, keyboardMode, focusAllowed) {
        // The effect runs again whenever the first file, the input mode or focusAllowed changes.
        // So returning from the player or from another screen, or switching to keyboard input,
        // moves focus back onto the first tile.
        if (keyboardMode && focusAllowed && list.isNotEmpty()) {
            // runCatching absorbs the exception requestFocus raises when the requester is not yet
            // attached to a composed tile.
            runCatching { firstTile.requestFocus() }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Columns are the available width divided by the minimum tile width, clamped to between 1
        // and 4. At 1000 dp a square frame gives 3.125, so 3 columns, and a landscape frame gives
        // 2.5, so 2. At 200 dp the result is 0, clamped up to 1. At 1600 dp square it is 5,
        // clamped down to 4. maxWidth is measured before the grid's insets and content padding.
        val minTile = if (frame == CoverAspect.Landscape) 400.dp else 320.dp
        val columns = (maxWidth / minTile).toInt().coerceIn(1, 4)
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            // Horizontal safe insets go on the grid; the bottom system-bar inset is already
            // in bottomPadding.
            modifier = Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = bottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Items are keyed by file path, so tiles keep their identity when a refreshed listing
            // reorders them. Paths must be unique within a listing, because lazy grids reject
            // duplicate keys. Each branch's recorder is remembered per fly and node, so a tile
            // gets the same callback across recompositions.
            itemsIndexed(list, key = { _, n -> n.file.path }) { index, node ->
                // Only the first tile takes the entry focus, and only branches record their
                // bounds, as the start point of a flight.
                Tile(
                    node = node,
                    frame = frame,
                    selected = node.file == highlighted,
                    playing = node.file == playingFile,
                    onTap = { onTap(node) },
                    onLongTap = onEdit?.let { { it(node) } },
                    modifier = Modifier.padding(bottom = (if (node.isBranch) 8 else 0).dp),
                    onBounds = if (node.isBranch) remember(fly, node) { TileBoundsRecorder(fly, node) } else null,
                    requester = if (index == 0) firstTile else null,
                )
            }
        }
    }
}

/**
 * Shown for a non-root folder with no visible children: only the app logo, centred.
 */
@Composable
private fun EmptyFolder() {
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        // The logo is decorative, so it has no content description.
        Image(
            painter = painterResource(R.drawable.logo_hub),
            contentDescription = null,
            modifier = Modifier
                .size(160.dp)
                .clip(RoundedCornerShape(40.dp)),
        )
    }
}

/**
 * Shown when the root has no visible children. It explains the situation, shows the library root's
 * absolute path and offers a rescan.
 */
@Composable
private fun EmptyRoot(vm: AppViewModel) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_hub),
            contentDescription = null,
            modifier = Modifier
                .size(160.dp)
                .clip(RoundedCornerShape(40.dp)),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.empty_root_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The body string is formatted with the library root's absolute path, so the user sees
        // exactly which folder is being read.
        Text(
            stringResource(R.string.empty_root_body, vm.library.root.absolutePath),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        // Rescan asks the view model to read the library again. If the root then has visible
        // children, this screen gives way to the grid.
        Button(onClick = vm::rescan) {
            Text(stringResource(R.string.rescan))
        }
    }
}

/*
 * Shows a bottom sheet inside a full-screen dialog, with its own scrim, a slide-in and slide-out
 * animation, and, when expandable, a collapsed height of 56% and an expanded height of 92% of the
 * available height. Every close path (scrim tap, the dialog's dismiss request, the close button, a
 * downward drag, or the lambda handed to content) goes through close(), which only starts the exit
 * animation; onDismiss fires once that animation is idle. The sheet's height is an Animatable base
 * height minus the live drag offset in settling, clamped. On drag end the handler snaps the
 * Animatable to the visible height, clears the offset, and then closes, switches size, or settles
 * back.
 */
package io.github.brasarix.lexi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch

@Composable
internal fun LexiSheet(
    title: String,
    expandable: Boolean = false,
    initiallyExpanded: Boolean = false,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.(onClose: () -> Unit) -> Unit,
) {
    // rememberSaveable keeps the size across configuration changes, so initiallyExpanded is read
    // only the first time.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    // Drag offset in pixels, positive when the finger moves down; it is subtracted from the
    // height, so dragging down shrinks the sheet.
    var settling by remember { mutableFloatStateOf(0f) }
    var closing by remember { mutableStateOf(false) }
    // The state starts hidden with target visible, so AnimatedVisibility plays the enter slide on
    // first composition.
    val appearance = remember { MutableTransitionState(false).apply { targetState = true } }
    // The effect below calls the latest onDismiss without restarting when the caller passes a new
    // lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val scope = rememberCoroutineScope()
    val closeLabel = tr("关闭面板", "Close sheet")
    val expandLabel = if (expanded) {
        tr("缩小详情", "Collapse details")
    } else {
        tr("展开详情", "Expand details")
    }
    // A repeat call writes the same values again and changes nothing.
    fun close() {
        closing = true
        appearance.targetState = false
    }
    // Dismiss only once the exit animation has finished.
    LaunchedEffect(closing, appearance.isIdle) {
        // While the exit slide runs, isIdle is false; the effect runs again when it turns true and
        // only then dismisses.
        if (closing && appearance.isIdle) currentOnDismiss()
    }
    // With usePlatformDefaultWidth off, the dialog content can span the full screen width;
    // navigationBarsPadding below keeps the sheet's content above the navigation bar.
    Dialog(onDismissRequest = ::close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        val view = LocalView.current
        // The sheet draws its own scrim, so the dialog window's dimming is turned off.
        SideEffect { (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f) }
        // maxHeight is the dialog's available height, so with 800dp the expanded height is 736dp
        // and the collapsed height is 448dp.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The scrim has no ripple; the click label gives accessibility services a name for
            // tapping it to close.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color(0xFF172844).copy(alpha = 0.23f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClickLabel = closeLabel,
                        onClick = ::close,
                    ),
            )
            val expandedHeight = maxHeight * 0.92f
            val collapsedHeight = maxHeight * 0.56f
            val density = LocalDensity.current
            val baseHeight = if (expanded) expandedHeight else collapsedHeight
            // The Animatable holds dp as a plain float and is seeded only once; later size changes
            // reach it through the effect below over 270ms.
            val animatedHeight = remember { Animatable(baseHeight.value) }
            LaunchedEffect(baseHeight) {
                animatedHeight.animateTo(baseHeight.value, tween(270))
            }
            // Example at density 2 with a collapsed base of 448dp: dragging down 100px gives 448 −
            // 50 = 398dp, within the range 336dp to 736dp. Dragging up makes settling negative and
            // grows the sheet up to the expanded height.
            fun heightNow() = (animatedHeight.value.dp - with(density) { settling.toDp() })
                .coerceIn(collapsedHeight * 0.75f, expandedHeight)

            AnimatedVisibility(
                visibleState = appearance,
                enter = slideInVertically(tween(260)) { it },
                exit = slideOutVertically(tween(200)) { it },
            ) {
                Surface(
                    modifier = Modifier
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                        .height(heightNow()),
                    shape = RoundedCornerShape(topStart = 27.dp, topEnd = 27.dp),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 16.dp,
                ) {
                    Column(Modifier.navigationBarsPadding()) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .pointerInput(expandable, expanded, baseHeight) {
                                    detectVerticalDragGestures(
                                        onDragStart = { settling = 0f },
                                        onVerticalDrag = { change, delta ->
                                            change.consume(); settling += delta
                                        },
                                        onDragCancel = { settling = 0f },
                                        onDragEnd = {
                                            val nextHeight = heightNow()
                                            val shouldClose = settling > 52.dp.toPx() && !expanded
                                            val nextExpanded = if (expandable && settling < -34.dp.toPx()) true else if (settling > 40.dp.toPx()) false else expanded
                                            scope.launch {
                                                // Snapping first and then zeroing settling makes
                                                // heightNow give the same value before and after, so
                                                // the sheet does not jump.
                                                animatedHeight.snapTo(nextHeight.value)
                                                settling = 0f
                                                if (shouldClose) close()
                                                else if (expanded != nextExpanded) expanded = nextExpanded
                                                else animatedHeight.animateTo(baseHeight.value, tween(270))
                                            }
                                        },
                                    )
                                }
                                .padding(start = 18.dp, top = 9.dp, end = 11.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Drag handle drawn as a small rounded bar.
                            Box(
                                Modifier
                                    .size(width = 37.dp, height = 4.dp)
                                    .background(MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(50)),
                            )
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                // The weight lets the title take the remaining width, so the
                                // buttons stay visible; long titles stop at two lines with an
                                // ellipsis.
                                Text(
                                    title,
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (expandable) {
                                    IconButton(
                                        onClick = { expanded = !expanded },
                                        modifier = Modifier.semantics { contentDescription = expandLabel },
                                    ) { Chevron(!expanded) }
                                }
                                IconButton(
                                    onClick = ::close,
                                    modifier = Modifier.semantics { contentDescription = closeLabel },
                                ) {
                                    // The label comes from the button's semantics, so the icon
                                    // itself has no description.
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        }
                        // Content gets close so it can dismiss through the same exit animation.
                        content(::close)
                    }
                }
            }
        }
    }
}

package io.github.brasarix.lexi

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle

fun screenSlide(forward: Boolean, layoutDirection: LayoutDirection): ContentTransform {
    // In left-to-right layouts a forward move gives 1, so the new screen enters from the right
    // edge and the old one leaves to the left. Right-to-left layouts, or going back, flip the
    // sign.
    val direction = if (forward == (layoutDirection == LayoutDirection.Ltr)) 1 else -1
    // Both slides share the same 280 ms curve so the two screens stay edge to edge while moving.
    return slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> width * direction } togetherWith
        slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> -width * direction }
}

/**
 * Removes the last matching entry and everything after it, then returns that entry. For [a, b, a,
 * c] with a match on a, the list becomes [a, b] and a is returned. With no match the list is left
 * unchanged and null is returned.
 */
internal fun <T> MutableList<T>.popThrough(matches: (T) -> Boolean): T? {
    val index = indexOfLast(matches).takeIf { it >= 0 } ?: return null
    return get(index).also { subList(index, size).clear() }
}

@Composable
fun LexiApp(model: LexiModel, openSettings: Boolean, onExit: () -> Unit) {
    // openSettings only picks the first page; after the state is restored, the saved page wins.
    val page = rememberSaveable { mutableStateOf(if (openSettings) Page.SETTINGS else Page.LOOKUP) }
    // This is not saveable, so after recreation the next transition is treated as forward.
    val navigationForward = remember { mutableStateOf(true) }
    val historyOpen = rememberSaveable { mutableStateOf(false) }
    val managingHistory = rememberSaveable { mutableStateOf(false) }
    val openAi = rememberSaveable { mutableStateOf(openSettings) }
    val query = rememberSaveable { mutableStateOf("") }
    val context = rememberSaveable { mutableStateOf("") }
    val contextVersion = rememberSaveable { mutableIntStateOf(0) }
    val resultOpen = rememberSaveable { mutableStateOf(false) }
    val checkSpelling = rememberSaveable { mutableStateOf(false) }
    val composerAtTop = rememberSaveable { mutableStateOf(false) }
    val recentExpanded = rememberSaveable { mutableStateOf(false) }
    val managingLibrary = rememberSaveable { mutableStateOf(false) }
    val overlayOpen = rememberSaveable { mutableStateOf(false) }
    val trayOpen = rememberSaveable { mutableStateOf(false) }
    val confirmExit = rememberSaveable { mutableStateOf(false) }
    val lookupVisit = rememberSaveable { mutableIntStateOf(0) }
    val scrollStart = rememberSaveable { mutableIntStateOf(0) }
    val backStack = model.backStack
    // Keyed on lookupVisit, so incrementing it discards the old scroll position and starts a fresh
    // one at scrollStart. scrollStart must therefore be set before lookupVisit changes.
    val lookupScroll = rememberSaveable(lookupVisit.intValue, saver = ScrollState.Saver) {
        ScrollState(scrollStart.intValue)
    }

    val lookup = model.lookup.collectAsStateWithLifecycle()
    val spelling = model.spelling.collectAsStateWithLifecycle()
    val personalSearchItems = model.personalSearch.collectAsStateWithLifecycle()
    val cards = model.cards.collectAsStateWithLifecycle()
    val history = model.history.collectAsStateWithLifecycle()
    val reviewSession = model.reviewSession.collectAsStateWithLifecycle()
    val working = model.working.collectAsStateWithLifecycle()
    val notice = model.notice.collectAsStateWithLifecycle()
    val appearance = LocalAppearance.current
    val snackbar = remember { SnackbarHostState() }
    val holder = rememberSaveableStateHolder()
    val direction = LocalLayoutDirection.current

    // Runs once: warms up the model and repeats a lookup that is open but has no result yet.
    LaunchedEffect(Unit) {
        model.preloadSearchDictionary()
        model.loadProvider()
        if (resultOpen.value &&
            lookup.value == LookupState.Idle &&
            query.value.isNotBlank()
        ) {
            runLookup(model, checkSpelling, query, context)
        }
    }
    // showSnackbar suspends until the snackbar is dismissed, so the notice is cleared only
    // afterwards. A language change cancels the effect before the clear, and the same notice is
    // shown again in the new language.
    LaunchedEffect(notice.value, appearance.english) {
        notice.value?.let {
            snackbar.showSnackbar(it.inLanguage(appearance.english))
            model.clearNotice()
        }
    }
    // Back is ignored here while an overlay or the exit dialog is open, so the screen underneath
    // does not navigate.
    BackHandler(enabled = !overlayOpen.value && !confirmExit.value) {
        goBack(backStack, page, managingLibrary, historyOpen, managingHistory, navigationForward,
            composerAtTop, recentExpanded, appearance, model, lookupScroll, openAi, query, context, lookup,
            resultOpen, checkSpelling, spelling, scrollStart, lookupVisit, contextVersion, confirmExit)
    }

    val atmosphere = appearance.atmosphere
    // Keyed on the atmosphere, so switching atmospheres resets the position to Unspecified.
    val pointer = remember(atmosphere) { mutableStateOf(Offset.Unspecified) }
    // Keeps the latest pointer position for the grid atmosphere.
    val trackPointer = if (atmosphere == Atmosphere.GRID) {
        // Events are read without being consumed, so the content inside the box still receives
        // every touch.
        Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // An event with no changes clears the position instead of keeping a stale one.
                    pointer.value = event.changes.firstOrNull()?.position ?: Offset.Unspecified
                }
            }
        }
    } else {
        Modifier
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .then(trackPointer),
        contentAlignment = Alignment.TopStart,
    ) {
        // The position is passed as a lambda, so only the layer that calls it reads the pointer
        // state as it changes.
        AtmosphereLayer(Modifier.matchParentSize()) { pointer.value }
        Scaffold(
            bottomBar = {
                AnimatedVisibility(
                    visible = !overlayOpen.value && (page.value != Page.LIBRARY || !managingLibrary.value),
                    enter = expandVertically(expandFrom = Alignment.Bottom) + fadeIn(),
                    exit = shrinkVertically(shrinkTowards = Alignment.Bottom) + fadeOut(),
                ) {
                    composerBar(
                        appearance = appearance,
                        backStack = backStack,
                        historyOpen = historyOpen,
                        managingHistory = managingHistory,
                        composerAtTop = composerAtTop,
                        recentExpanded = recentExpanded,
                        openAi = openAi,
                        resultOpen = resultOpen,
                        checkSpelling = checkSpelling,
                        query = query,
                        context = context,
                        contextVersion = contextVersion,
                        scrollStart = scrollStart,
                        lookupVisit = lookupVisit,
                        model = model,
                        page = page,
                        navigationForward = navigationForward,
                        scope = this,
                    )
                }
            },
            snackbarHost = { snackbarSlot(snackbar, page, managingLibrary) },
            containerColor = Color.Transparent,
        ) { padding ->
            screenBody(
                direction = direction,
                page = page,
                historyOpen = historyOpen,
                lookupVisit = lookupVisit,
                resultOpen = resultOpen,
                overlayOpen = overlayOpen,
                navigationForward = navigationForward,
                trayOpen = trayOpen,
                model = model,
                openAi = openAi,
                query = query,
                context = context,
                lookup = lookup,
                lookupScroll = lookupScroll,
                checkSpelling = checkSpelling,
                spelling = spelling,
                backStack = backStack,
                contextVersion = contextVersion,
                scrollStart = scrollStart,
                holder = holder,
                managingLibrary = managingLibrary,
                managingHistory = managingHistory,
                composerAtTop = composerAtTop,
                recentExpanded = recentExpanded,
                appearance = appearance,
                confirmExit = confirmExit,
                cards = cards,
                working = working,
                history = history,
                personalSearchItems = personalSearchItems,
                reviewSession = reviewSession,
                paddingValues = padding,
            )
        }
    }
    // The dialog is the only path to onExit. Both dismissing it and choosing to stay simply close
    // it.
    if (confirmExit.value) {
        AlertDialog(
            onDismissRequest = { confirmExit.value = false },
            confirmButton = { TextButton(onExit) { Text(LocalAppearance.current.english.t(R.string.exit)) } },
            dismissButton = {
                TextButton({ confirmExit.value = false }) { Text(LocalAppearance.current.english.t(R.string.stay)) }
            },
            title = { Text(LocalAppearance.current.english.t(R.string.confirm_exit)) },
        )
    }
}

/*
 * Runs the app's Compose interface: a lookup page with a search composer, result and history
 * views, review, library and settings pages, and a separate floating window that looks up selected
 * text. Navigation state lives in saveable Compose states created in LexiApp and passed by
 * reference to plain functions, so each helper changes the screen only by writing those states.
 * Leaving a screen pushes an AppLocation snapshot onto the model's back stack, capped at 20.
 * goBack either leaves a mode, restores the last snapshot or finally asks to exit. Page changes go
 * through AnimatedContent keyed by a PageContent value, and a forward flag written alongside each
 * change picks the slide direction.
 */
package io.github.brasarix.lexi

import androidx.compose.ui.semantics.contentDescription
import android.content.res.Configuration
import java.util.Locale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.Image
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Button
import androidx.compose.runtime.key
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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import kotlin.Pair
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.SideEffect

/**
 * Builds the horizontal slide used for page and result changes, with 280 ms on both sides. The
 * sign flips in right-to-left layouts. Forward in LTR gives direction 1, so new content enters
 * from +width (the right) and old content leaves toward -width. Going back in LTR gives -1 and the
 * slide is reversed. In RTL, forward gives -1, which mirrors the motion.
 */
fun screenSlide(forward: Boolean, layoutDirection: LayoutDirection): ContentTransform {
    val direction = if (forward == (layoutDirection == LayoutDirection.Ltr)) 1 else -1
    return slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> width * direction } togetherWith
        slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> -width * direction }
}

/**
 * Finds the last element that matches, removes it together with everything after it, and returns
 * it. For [A, B, C, D] where only B matches, it returns B and leaves [A]. With no match it returns
 * null and leaves the list unchanged. Callers use it to rewind a history to an earlier entry
 * instead of stacking a duplicate.
 */
internal fun <T> MutableList<T>.popThrough(matches: (T) -> Boolean): T? {
    val index = indexOfLast(matches).takeIf { it >= 0 } ?: return null
    return get(index).also { subList(index, size).clear() }
}

/**
 * Root screen of the app. It owns the navigation flags, collects the model's flows, handles system
 * back through goBack, and lays out the atmosphere background, the Scaffold and the exit dialog.
 * Every flag except navigationForward is kept with rememberSaveable, so it survives recreation.
 */
@Composable
fun LexiApp(model: LexiModel, openSettings: Boolean, onExit: () -> Unit) {
    // openSettings only picks the first page. After recreation, rememberSaveable restores whatever
    // page was last shown.
    val page = rememberSaveable { mutableStateOf(if (openSettings) Page.SETTINGS else Page.LOOKUP) }
    // Only chooses the slide direction and is not saved. After recreation it starts as true again.
    val navigationForward = remember { mutableStateOf(true) }
    val historyOpen = rememberSaveable { mutableStateOf(false) }
    val managingHistory = rememberSaveable { mutableStateOf(false) }
    val openAi = rememberSaveable { mutableStateOf(openSettings) }
    val query = rememberSaveable { mutableStateOf("") }
    val context = rememberSaveable { mutableStateOf("") }
    // Used as a key around the home's context field.
    val contextVersion = rememberSaveable { mutableIntStateOf(0) }
    val resultOpen = rememberSaveable { mutableStateOf(false) }
    val checkSpelling = rememberSaveable { mutableStateOf(false) }
    val composerAtTop = rememberSaveable { mutableStateOf(false) }
    val recentExpanded = rememberSaveable { mutableStateOf(false) }
    val managingLibrary = rememberSaveable { mutableStateOf(false) }
    val overlayOpen = rememberSaveable { mutableStateOf(false) }
    val trayOpen = rememberSaveable { mutableStateOf(false) }
    val confirmExit = rememberSaveable { mutableStateOf(false) }
    // lookupVisit is the key of lookupScroll below, and scrollStart is the position a new
    // ScrollState starts from. resetLookupScroll writes both.
    val lookupVisit = rememberSaveable { mutableIntStateOf(0) }
    val scrollStart = rememberSaveable { mutableIntStateOf(0) }
    val backStack = model.backStack
    // When lookupVisit changes, the saved value is dropped and the lambda runs again, creating a
    // fresh ScrollState at scrollStart. For example, restoring a location scrolled to 640 px sets
    // scrollStart to 640 and bumps lookupVisit, which yields ScrollState(640).
    val lookupScroll = rememberSaveable(lookupVisit.intValue, saver = ScrollState.Saver) {
        ScrollState(scrollStart.intValue)
    }

    // Each model flow becomes a State that collects only while the lifecycle is at least STARTED.
    // Its current value is read directly by the helpers that snapshot locations.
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
            model.runLookup(query, context, checkSpelling)
        }
    }
    // Restarts on a new notice or a language switch. showSnackbar suspends until the snackbar goes
    // away, and only then is the notice cleared. If the language changes while a notice is
    // showing, the effect is cancelled before clearNotice and the same notice is shown again in
    // the new language.
    LaunchedEffect(notice.value, appearance.english) {
        notice.value?.let {
            snackbar.showSnackbar(it.inLanguage(appearance.english))
            model.clearNotice()
        }
    }
    // Disabled while the photo overlay or the exit dialog is open, so back there goes to that UI
    // instead. The dialog turns back into onDismissRequest.
    BackHandler(enabled = !overlayOpen.value && !confirmExit.value) {
        goBack(backStack, page, managingLibrary, historyOpen, managingHistory, navigationForward,
            composerAtTop, recentExpanded, appearance, model, lookupScroll, openAi, query, context, lookup,
            resultOpen, checkSpelling, spelling, scrollStart, lookupVisit, contextVersion, confirmExit)
    }

    val atmosphere = appearance.atmosphere
    // Starts unspecified and is reset whenever the atmosphere changes, so a stale position is not
    // carried into another atmosphere.
    val pointer = remember(atmosphere) { mutableStateOf(Offset.Unspecified) }
    // Keeps the latest pointer position for the grid atmosphere.
    val trackPointer = if (atmosphere == Atmosphere.GRID) {
        Modifier.pointerInput(Unit) {
            awaitPointerEventScope { trackPointer(pointer) }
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
        // The pointer is passed as a lambda, so it is read where the layer calls it rather than
        // while this function composes.
        AtmosphereLayer(Modifier.matchParentSize()) { pointer.value }
        // The transparent container lets the atmosphere layer show through. The bottom bar hides
        // while the photo overlay is open or the library is in manage mode, and the Scaffold's
        // padding is handed to the page content.
        Scaffold(
            bottomBar = {
                AnimatedVisibility(
                    visible = !overlayOpen.value && (page.value != Page.LIBRARY || !managingLibrary.value),
                    enter = expandVertically(expandFrom = Alignment.Bottom) + fadeIn(),
                    exit = shrinkVertically(shrinkTowards = Alignment.Bottom) + fadeOut(),
                ) {
                    // Passes the AnimatedVisibilityScope along as scope.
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
    // Confirming calls onExit. Dismissing or tapping outside only clears the flag, which also
    // re-enables the back handler above.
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

/**
 * Copies the current values of all navigation states into one AppLocation, with the result scroll
 * in pixels from the ScrollState. rememberLocation compares these snapshots with == to skip
 * duplicates, and restore compares one with the target to decide whether the scroll must be reset.
 */
internal fun snapshotLocation(
    scroll: ScrollState,
    pageState: MutableState<Page>,
    historyOpenState: MutableState<Boolean>,
    openAiState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    lookupHolder: State<LookupState>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    spellingHolder: State<SearchSpelling?>,
): AppLocation = AppLocation(
    page = pageState.value,
    historyOpen = historyOpenState.value,
    openAi = openAiState.value,
    query = queryState.value,
    context = contextState.value,
    lookup = lookupHolder.value,
    scroll = scroll.value,
    resultOpen = resultOpenState.value,
    checkSpelling = checkSpellingState.value,
    spelling = spellingHolder.value,
)
/**
 * Picks the request from the spelling flag. With the flag set, the query and context go to
 * searchFromHome as a LookupInput; otherwise they go to the plain search. Because restore writes
 * checkSpelling back before rerunning, a rerun uses the same path as the first request.
 */
internal fun LexiModel.runLookup(
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    checkSpellingState: MutableState<Boolean>,
) {
    if (checkSpellingState.value) {
        searchFromHome(LookupInput(queryState.value, contextState.value))
    } else {
        search(queryState.value, contextState.value)
    }
}
/**
 * Pushes a location onto the back stack. By default the location is taken from the current states.
 * Callers that have already captured the screen they are leaving pass that snapshot instead.
 */
internal fun rememberLocation(
    locations: SnapshotStateList<AppLocation>,
    scroll: ScrollState,
    pageState: MutableState<Page>,
    historyOpenState: MutableState<Boolean>,
    openAiState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    lookupHolder: State<LookupState>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    spellingHolder: State<SearchSpelling?>,
    location: AppLocation = snapshotLocation(
        scroll,
        pageState,
        historyOpenState,
        openAiState,
        queryState,
        contextState,
        lookupHolder,
        resultOpenState,
        checkSpellingState,
        spellingHolder,
    ),
) {
    // Only the top entry is checked. An equal location deeper in the stack is still pushed.
    if (locations.lastOrNull() == location) return
    // Keeps at most 20 entries. A 21st push first drops index 0, so the size stays at 20.
    if (locations.size >= 20) locations.removeAt(0)
    locations += location
}
/**
 * The key bump is what makes LexiApp discard its ScrollState. Changing the position alone does not
 * move a ScrollState that already exists, because the position is only read when a new one is
 * created.
 */
internal fun resetLookupScroll(
    scrollState: MutableIntState,
    resetKeyState: MutableIntState,
    position: Int = 0,
) {
    scrollState.intValue = position
    resetKeyState.intValue++
}
/**
 * Returns the composer from the top position to its resting spot and collapses the recent list.
 */
internal fun centerLookupHome(
    composerAtTopState: MutableState<Boolean>,
    recentExpandedState: MutableState<Boolean>,
) {
    composerAtTopState.value = false
    recentExpandedState.value = false
}
/**
 * Closes history with a backward slide, leaves its manage mode, and recentres the home.
 */
internal fun closeHistory(
    forwardState: MutableState<Boolean>,
    historyOpenState: MutableState<Boolean>,
    managingHistoryState: MutableState<Boolean>,
    composerAtTopState: MutableState<Boolean>,
    recentExpandedState: MutableState<Boolean>,
) {
    forwardState.value = false
    historyOpenState.value = false
    managingHistoryState.value = false
    centerLookupHome(composerAtTopState, recentExpandedState)
}
/**
 * Sets the slide direction and then the page. With backward = true the direction comes from enum
 * order, so moving to a page later in Page.entries slides forward and moving to an earlier one, or
 * to the same one, slides back. Otherwise silent = true slides back and a plain call slides
 * forward.
 */
internal fun Page.navigateTo(
    pageState: MutableState<Page>,
    forwardState: MutableState<Boolean>,
    backward: Boolean = false,
    silent: Boolean = false,
) {
    forwardState.value = if (backward) ordinal > pageState.value.ordinal else !silent
    pageState.value = this
}
/**
 * Puts the screen back to this saved location. A saved review page opens the lookup page instead
 * while review is disabled. Restore always uses a backward slide, writes every field, hands the
 * saved lookup and spelling to the model, and reruns a search that was still loading.
 */
internal fun AppLocation.restore(
    pageState: MutableState<Page>,
    forwardState: MutableState<Boolean>,
    historyOpenState: MutableState<Boolean>,
    openAiState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    lookupHolder: State<LookupState>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    spellingHolder: State<SearchSpelling?>,
    composerAtTopState: MutableState<Boolean>,
    recentExpandedState: MutableState<Boolean>,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    scroll: ScrollState,
    model: LexiModel,
    appearance: Appearance,
) {
    // Captured before any state is overwritten, because the scroll check below must compare the
    // screen being left with the target.
    val current = snapshotLocation(
        scroll,
        pageState,
        historyOpenState,
        openAiState,
        queryState,
        contextState,
        lookupHolder,
        resultOpenState,
        checkSpellingState,
        spellingHolder,
    )
    (if (page == Page.REVIEW && !appearance.reviewEnabled) Page.LOOKUP else page).navigateTo(
        pageState,
        forwardState,
        silent = true,
    )
    // These writes go straight to the states, without closeHistory or closeResult, so no query is
    // cleared and no request is sent.
    historyOpenState.value = historyOpen
    openAiState.value = openAi
    queryState.value = query
    contextState.value = context
    resultOpenState.value = resultOpen
    checkSpellingState.value = checkSpelling
    // Only the bare home, with no history and no result, is recentred. A restored result or
    // history view keeps the composer where it is.
    if (pageState.value == Page.LOOKUP && !historyOpenState.value && !resultOpenState.value) centerLookupHome(composerAtTopState, recentExpandedState)
    // The result scroll is only reset when the restored lookup or scroll position differs.
    if (current.lookup != lookup || current.scroll != this.scroll) resetLookupScroll(lookupScrollState, lookupResetKeyState, this.scroll)
    // The model receives the saved state as is, so a restored result appears without a new
    // request.
    model.restoreLookup(lookup, spelling)
    // A restored search that was still loading is run again.
    if (resultOpen && lookup == LookupState.Loading && query.isNotBlank()) model.runLookup(queryState, contextState, checkSpellingState)
}
/**
 * Returns the lookup page to an empty home. It uses a backward slide, clears the query, context
 * and spelling flag, closes the result, and recentres the composer. After this, a rerun from
 * LexiApp's startup effect is skipped because resultOpen is false.
 */
internal fun closeResult(
    forwardState: MutableState<Boolean>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    contextVersionState: MutableIntState,
    composerAtTopState: MutableState<Boolean>,
    recentExpandedState: MutableState<Boolean>,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    model: LexiModel,
) {
    forwardState.value = false
    resultOpenState.value = false
    checkSpellingState.value = false
    queryState.value = ""
    contextState.value = ""
    // Bumping the version recreates the home's context field, so it starts empty.
    contextVersionState.intValue++
    // 重置结果页的滚动位置并释放原结果
    resetLookupScroll(lookupScrollState, lookupResetKeyState)
    model.clearLookup()
    centerLookupHome(composerAtTopState, recentExpandedState)
}
/**
 * Carries out one back step on every call, changing only the states it needs and returning early.
 * Callers pass every state holder because any step may need to restore a whole location.
 */
internal fun goBack(
    backStack: SnapshotStateList<AppLocation>,
    page: MutableState<Page>,
    managingLibrary: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
    managingHistory: MutableState<Boolean>,
    navigationForward: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    appearance: Appearance,
    model: LexiModel,
    lookupScroll: ScrollState,
    openAi: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    lookup: State<LookupState>,
    resultOpen: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    spelling: State<SearchSpelling?>,
    scrollStart: MutableIntState,
    lookupVisit: MutableIntState,
    contextVersion: MutableIntState,
    confirmExit: MutableState<Boolean>,
) {
    // Back is handled in order of precedence: library and history manage modes, then history,
    // then the saved locations, then the lookup page itself. Only when none of these applies does
    // the app ask to exit.
    if (page.value == Page.LIBRARY && managingLibrary.value) {
        managingLibrary.value = false
        return
    }
    // With history open, back never reaches the saved locations. The first press leaves manage
    // mode and the next one closes history.
    if (historyOpen.value) {
        // 返回时先退出历史的管理模式
        if (managingHistory.value) {
            managingHistory.value = false
            return
        }
        closeHistory(navigationForward, historyOpen, managingHistory, composerAtTop, recentExpanded)
        return
    }
    // The most recent saved location wins over everything below. Each press pops exactly one
    // entry, so 20 presses at most empty a full stack.
    backStack.removeLastOrNull()?.let {
        it.restore(
            page,
            navigationForward,
            historyOpen,
            openAi,
            query,
            context,
            lookup,
            resultOpen,
            checkSpelling,
            spelling,
            composerAtTop,
            recentExpanded,
            scrollStart,
            lookupVisit,
            lookupScroll,
            model,
            appearance,
        )
        return
    }
    // With no saved locations on another page, back returns to the lookup page with a backward
    // slide. It also turns off openAi and closes any result that was left open there, so back
    // never lands on a stale result.
    if (page.value != Page.LOOKUP) {
        Page.LOOKUP.navigateTo(page, navigationForward, silent = true)
        openAi.value = false
        if (resultOpen.value) {
            closeResult(
                navigationForward,
                resultOpen,
                checkSpelling,
                query,
                context,
                contextVersion,
                composerAtTop,
                recentExpanded,
                scrollStart,
                lookupVisit,
                model,
            )
            return
        }
        centerLookupHome(composerAtTop, recentExpanded)
        return
    }
    // On the lookup page itself, an open result is closed first, then a raised composer is
    // lowered. Only from the resting home does the exit dialog appear.
    if (resultOpen.value) {
        closeResult(
            navigationForward,
            resultOpen,
            checkSpelling,
            query,
            context,
            contextVersion,
            composerAtTop,
            recentExpanded,
            scrollStart,
            lookupVisit,
            model,
        )
        return
    }
    if (composerAtTop.value) {
        centerLookupHome(composerAtTop, recentExpanded)
        return
    }
    confirmExit.value = true
}
/**
 * Saves the current screen and opens the settings page with openAi set, using a forward slide.
 * Back then returns to the saved screen through the back stack. The default location is
 * snapshotted before any state is changed.
 */
internal fun openAiSettings(
    locations: SnapshotStateList<AppLocation>,
    pageState: MutableState<Page>,
    historyOpenState: MutableState<Boolean>,
    openAiState: MutableState<Boolean>,
    forwardState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    lookupHolder: State<LookupState>,
    spellingHolder: State<SearchSpelling?>,
    scroll: ScrollState,
    location: AppLocation = snapshotLocation(
        scroll,
        pageState,
        historyOpenState,
        openAiState,
        queryState,
        contextState,
        lookupHolder,
        resultOpenState,
        checkSpellingState,
        spellingHolder,
    ),
) {
    rememberLocation(
        locations,
        scroll,
        pageState,
        historyOpenState,
        openAiState,
        queryState,
        contextState,
        lookupHolder,
        resultOpenState,
        checkSpellingState,
        spellingHolder,
        location,
    )
    historyOpenState.value = false
    openAiState.value = true
    Page.SETTINGS.navigateTo(pageState, forwardState)
}
/**
 * Opens a fresh result for input on the lookup page. It slides forward, fills the fields from the
 * input, closes history, scrolls the result to the top and sends the request. The screen being
 * left is not saved here; callers such as lookupAgain push it first.
 */
internal fun openResult(
    pageState: MutableState<Page>,
    forwardState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    historyOpenState: MutableState<Boolean>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    model: LexiModel,
    input: LookupInput,
    checkSpelling: Boolean = false,
) {
    Page.LOOKUP.navigateTo(pageState, forwardState)
    queryState.value = input.text
    contextState.value = input.context
    historyOpenState.value = false
    resultOpenState.value = true
    checkSpellingState.value = checkSpelling
    resetLookupScroll(lookupScrollState, lookupResetKeyState)
    model.runLookup(queryState, contextState, checkSpellingState)
}
/**
 * Opens a saved card's own result on the lookup page, as openResult does, without a new request.
 */
internal fun openSavedCard(
    backStack: SnapshotStateList<AppLocation>,
    lookupScroll: ScrollState,
    page: MutableState<Page>,
    historyOpen: MutableState<Boolean>,
    openAi: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    lookup: State<LookupState>,
    resultOpen: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    spelling: State<SearchSpelling?>,
    model: LexiModel,
    navigationForward: MutableState<Boolean>,
    scrollStart: MutableIntState,
    lookupVisit: MutableIntState,
    card: SavedCard,
) {
    // The screen being left is pushed before any field changes, so back returns to it.
    rememberLocation(backStack, lookupScroll, page, historyOpen, openAi, query, context, lookup, resultOpen, checkSpelling, spelling)
    Page.LOOKUP.navigateTo(page, navigationForward)
    query.value = card.result.input.text
    context.value = card.result.input.context
    historyOpen.value = false
    resultOpen.value = true
    // Cleared so that a later rerun of this lookup goes through the plain search path.
    checkSpelling.value = false
    resetLookupScroll(scrollStart, lookupVisit)
    // The model is handed a ready state built from the card, so nothing is fetched.
    model.restoreLookup(LookupState.Ready(card.result))
}

/** Opens the history page over the lookup page, out of manage mode. */
internal fun openHistory(
    navigationForward: MutableState<Boolean>,
    managingHistory: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
) {
    // History opens with a forward slide, and always outside manage mode even if it was left in
    // it.
    navigationForward.value = true
    managingHistory.value = false
    historyOpen.value = true
}

/**
 * Looks up input again from inside a result. The input is normalized first. If the screen already
 * shows it, nothing happens. An earlier location on the stack that shows it is rewound to, and
 * otherwise a new result opens with the current screen saved. Example: with stack [home, A, B] and
 * screen C, looking up A's input again pops A and B, leaves [home], and restores A.
 */
internal fun lookupAgain(
    backStack: SnapshotStateList<AppLocation>,
    lookupScroll: ScrollState,
    page: MutableState<Page>,
    historyOpen: MutableState<Boolean>,
    openAi: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    lookup: State<LookupState>,
    resultOpen: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    spelling: State<SearchSpelling?>,
    appearance: Appearance,
    model: LexiModel,
    navigationForward: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    scrollStart: MutableIntState,
    lookupVisit: MutableIntState,
    input: LookupInput,
) {
    val target = input.normalized()
    // Captured before anything changes and reused as the pushed location, so back returns to
    // exactly this screen.
    val current = snapshotLocation(lookupScroll, page, historyOpen, openAi, query, context, lookup, resultOpen, checkSpelling, spelling)
    // Nothing to do when the current screen already shows this lookup.
    if (current.showsLookup(target)) return
    // Go back to an earlier location showing the same lookup instead of adding a new one.
    val existing = backStack.popThrough { it.showsLookup(target) }
    if (existing != null) {
        existing.restore(page, navigationForward, historyOpen, openAi, query, context, lookup, resultOpen, checkSpelling, spelling, composerAtTop, recentExpanded, scrollStart, lookupVisit, lookupScroll, model, appearance)
        return
    }
    rememberLocation(
        backStack,
        lookupScroll,
        page,
        historyOpen,
        openAi,
        query,
        context,
        lookup,
        resultOpen,
        checkSpelling,
        spelling,
        current,
    )
    openResult(page, navigationForward, query, context, historyOpen, resultOpen, checkSpelling, scrollStart, lookupVisit, model, target)
}
/**
 * Cancels a pending photo request. If one was pending, the lookup and spelling saved in
 * photoOrigin go back to the model, or Idle when no origin was saved. The flag and the origin are
 * cleared in every case.
 */
internal fun clearPhotoRequest(model: LexiModel, photoRequestedState: MutableState<Boolean>) {
    if (photoRequestedState.value) model.restoreLookup(
        model.photoOrigin?.lookup ?: LookupState.Idle,
        model.photoOrigin?.spelling,
    )
    photoRequestedState.value = false
    model.photoOrigin = null
}
/**
 * The bottom padding is raised only while the library is in manage mode.
 */
@Composable
private fun snackbarSlot(
    hostState: SnackbarHostState,
    pageState: MutableState<Page>,
    managingLibraryState: MutableState<Boolean>,
) = SnackbarHost(
    hostState = hostState,
    modifier = Modifier.padding(
        bottom = if (pageState.value == Page.LIBRARY && managingLibraryState.value) 78.dp else 0.dp,
    ),
)

/**
 * Renders the floating tab bar and decides what a tab press does. The handler is remembered, so
 * the same lambda is kept across recompositions as long as the listed state holders stay the same.
 */
@Composable
private fun composerBar(
    appearance: Appearance,
    backStack: SnapshotStateList<AppLocation>,
    historyOpen: MutableState<Boolean>,
    managingHistory: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    openAi: MutableState<Boolean>,
    resultOpen: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    contextVersion: MutableIntState,
    scrollStart: MutableIntState,
    lookupVisit: MutableIntState,
    model: LexiModel,
    page: MutableState<Page>,
    navigationForward: MutableState<Boolean>,
    scope: AnimatedVisibilityScope,
) {
    val shown = page.value
    val reviewEnabled = appearance.reviewEnabled
    val onSelect = remember(
        backStack,
        historyOpen,
        managingHistory,
        composerAtTop,
        recentExpanded,
        openAi,
        resultOpen,
        checkSpelling,
        query,
        context,
        contextVersion,
        scrollStart,
        lookupVisit,
        model,
        page
    ) {
        // Selecting the lookup page always resets it; other pages navigate only when changed or when history is open.
        { value: Page ->
            when {
                // Choosing the lookup tab always drops the back stack and returns to the empty
                // home, even when it is already selected. closeHistory and closeResult both set a
                // backward slide, and the final navigateTo then decides the direction from tab
                // order.
                value == Page.LOOKUP -> {
                    backStack.clear()
                    closeHistory(
                        navigationForward,
                        historyOpen,
                        managingHistory,
                        composerAtTop,
                        recentExpanded
                    )
                    openAi.value = false
                    if (resultOpen.value) {
                        closeResult(
                            navigationForward,
                            resultOpen,
                            checkSpelling,
                            query,
                            context,
                            contextVersion,
                            composerAtTop,
                            recentExpanded,
                            scrollStart,
                            lookupVisit,
                            model,
                        )
                    }
                    Page.LOOKUP.navigateTo(page, navigationForward, backward = true)
                }
                // Another tab acts only when it differs from the current page or when history is
                // open. Pressing the current tab again with history closed falls through the when
                // and does nothing. Switching tabs clears the back stack, so back no longer leads
                // across tabs.
                value != page.value || historyOpen.value -> {
                    backStack.clear()
                    historyOpen.value = false
                    openAi.value = false
                    value.navigateTo(page, navigationForward, backward = true)
                }
            }
        }
    }
    // The bar shows the current page and passes every press to onSelect.
    FloatingNavigation(shown, reviewEnabled, onSelect)
}

/**
 * Turns the navigation flags into one PageContent target and animates between targets. The content
 * lambda receives both the state being drawn, which may be the outgoing one, and the current
 * target, together with every state holder and the holder used for saveable state.
 */
@Composable
private fun screenBody(
    direction: LayoutDirection,
    page: MutableState<Page>,
    historyOpen: MutableState<Boolean>,
    lookupVisit: MutableIntState,
    resultOpen: MutableState<Boolean>,
    overlayOpen: MutableState<Boolean>,
    navigationForward: MutableState<Boolean>,
    trayOpen: MutableState<Boolean>,
    model: LexiModel,
    openAi: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    lookup: State<LookupState>,
    lookupScroll: ScrollState,
    checkSpelling: MutableState<Boolean>,
    spelling: State<SearchSpelling?>,
    backStack: SnapshotStateList<AppLocation>,
    contextVersion: MutableIntState,
    scrollStart: MutableIntState,
    holder: SaveableStateHolder,
    managingLibrary: MutableState<Boolean>,
    managingHistory: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    appearance: Appearance,
    confirmExit: MutableState<Boolean>,
    cards: State<List<SavedCard>>,
    working: State<Boolean>,
    history: State<List<HistoryEntry>>,
    personalSearchItems: State<List<SearchSuggestion>>,
    reviewSession: State<ReviewSession>,
    paddingValues: PaddingValues
) {
    val shown = page.value
    // History counts only on the lookup page, so a history flag left set elsewhere does not change
    // the target.
    val historyPage = page.value == Page.LOOKUP && historyOpen.value
    // The result index is kept only for the lookup page with the result shown, history closed and
    // the photo sheet closed. In every other case it is null, so the target state changes and the
    // result leaves through the page transition.
    val result = lookupVisit.intValue.takeIf {
        page.value == Page.LOOKUP && resultOpen.value && !historyOpen.value && !overlayOpen.value
    }
    val photo = overlayOpen.value
    // AnimatedContent runs a transition whenever this value differs from the previous target, so a
    // change to the page, the history flag, the result or the photo sheet each animates.
    val targetState = PageContent(shown, historyPage, result, photo)
    // The transition reads navigationForward when each transition starts. The Scaffold padding is
    // applied here and also passed on to the content.
    AnimatedContent(
        targetState = targetState,
        modifier = Modifier.fillMaxSize().padding(paddingValues).clipToBounds(),
        transitionSpec = { pageTransform(direction, navigationForward, this) },
        contentAlignment = Alignment.TopCenter,
        label = "Page content"
    ) { state ->
        LexiAppShownContent(state, targetState, holder, model, paddingValues, trayOpen, overlayOpen, appearance, managingHistory, page, historyOpen, openAi, query, context, lookup, lookupScroll, resultOpen, checkSpelling, spelling, backStack, contextVersion, scrollStart, lookupVisit, navigationForward, composerAtTop, recentExpanded, confirmExit, managingLibrary, cards, working, history, personalSearchItems, reviewSession)
    }
}

/**
 * Reads the forward flag at the moment a transition begins and returns the shared slide for the
 * current layout direction.
 */
private fun pageTransform(layoutDirection: LayoutDirection, forward: MutableState<Boolean>, transitionScope: AnimatedContentTransitionScope<PageContent>): ContentTransform =
    screenSlide(forward.value, layoutDirection)

/**
 * Home of the lookup page. It holds the search composer, which animates between a resting spot and
 * the top. Suggestions are shown while the keyboard is up, and the recent lookups at other times.
 * Focusing a field records it as the pending keyboard target and asks the parent to raise the
 * composer. Once the motion ends, the effect focuses that field and shows the keyboard.
 */
@Composable
internal fun LookupHome(
  modifier: Modifier,
  query: String,
  context: String,
  contextVersion: Int,
  history: List<HistoryEntry>,
  atTop: Boolean,
  recentExpanded: Boolean,
  personal: List<SearchSuggestion>,
  suggest: suspend (String, List<SearchSuggestion>) -> List<SearchSuggestion>,
  onMoveToTop: () -> Unit,
  onRecentExpanded: (Boolean) -> Unit,
  onQuery: (String) -> Unit,
  onContext: (String) -> Unit,
  onSearch: (SearchSuggestion?) -> Unit,
  onCamera: () -> Unit,
  onRecentLookup: (LookupInput) -> Unit,
  onHistory: () -> Unit,
) {
  val queryFocusRequester = remember { FocusRequester() }
  val contextFocusRequester = remember { FocusRequester() }
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  // Set by the search bar whenever the keyboard visibility changes.
  val keyboardWasOpen = remember { mutableStateOf(false) }
  // The keyboard inset in pixels. A value above zero means the keyboard is on screen.
  val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
  // Suggestions need all three: the keyboard was reported open, it is still visible, and the query
  // has text.
  val showSuggestions = keyboardWasOpen.value && imeBottom > 0 && query.isNotBlank()
  // A new list holder is made whenever the visibility or the query changes, so suggestions for an
  // older query are never shown under a new one.
  val suggestions = remember(showSuggestions, query) { mutableStateOf(emptyList<SearchSuggestion>()) }
  // Restarting on a new query cancels the previous suggest call, so only the latest query's answer
  // is written.
  LaunchedEffect(showSuggestions, query, personal) {
    if (showSuggestions) {
      suggestions.value = suggest(query, personal)
    }
  }
  // Vertical bias for the composer column: -1 is the top edge and -0.48 places it (1 - 0.48) / 2 =
  // 26% of the free height down. The first value comes from atTop, and later values come from the
  // effect below.
  val searchVerticalBias = remember { Animatable(if (atTop) -1f else -0.48f) }
  val pendingKeyboardTarget = remember { mutableStateOf<FocusRequester?>(null) }
  val pendingFocusRequester = pendingKeyboardTarget.value
  // Runs when the composer's target position changes or a field asks for focus. It first finishes
  // the motion, then hands focus to the pending field.
  LaunchedEffect(atTop, pendingFocusRequester) {
    val bias = if (atTop) -1f else -0.48f
    val alreadyAtTarget = searchVerticalBias.value == bias
    if (!alreadyAtTarget) {
      searchVerticalBias.animateTo(bias, tween(280, easing = FastOutSlowInEasing))
    }
    if (atTop) {
      pendingKeyboardTarget.value?.let {
        // Without a motion to wait for, give the context field a short pause before focusing it.
        if (alreadyAtTarget && it == contextFocusRequester) {
          delay(100)
        }
        // Waits for the next frame, so the field is laid out at its new position before it asks
        // for focus.
        withFrameNanos {}
        // The keyboard is shown only when focus was actually granted; requestFocus throws when the
        // field is not attached.
        if (runCatching { it.requestFocus() }.isSuccess) {
          keyboardController?.show()
        }
        // Cleared whether or not focus was granted, so a failed request is not retried.
        pendingKeyboardTarget.value = null
      }
    }
  }
  Box(
    modifier = modifier
      .fillMaxHeight()
      .imePadding()
      .padding(horizontal = 18.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Column(
      modifier = Modifier
        .widthIn(max = 480.dp)
        .fillMaxWidth()
        .align(BiasAlignment(0f, searchVerticalBias.value))
        .padding(top = 12.dp, bottom = 12.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The logo and name show only while the composer rests, and fold away toward the top as it
      // rises.
      AnimatedVisibility(
        visible = !atTop,
        enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
        exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
          LexiLogo(Modifier.size(34.dp))
          Text(
            "Lexi",
            color = OnSky,
            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
            fontWeight = FontWeight.Black,
          )
        }
      }
      // Focusing either field or the keyboard appearing raises the composer. A keyboard that
      // appears while the recent list is expanded leaves the composer in place.
      LookupSearchBar(
        modifier = Modifier.fillMaxWidth(),
        query = query,
        context = context,
        atTop = atTop,
        contextVersion = contextVersion,
        queryFocusRequester = queryFocusRequester,
        contextFocusRequester = contextFocusRequester,
        onQuery = onQuery,
        onContext = onContext,
        onQueryFocus = {
          pendingKeyboardTarget.value = queryFocusRequester
          onMoveToTop()
        },
        onContextFocus = {
          pendingKeyboardTarget.value = contextFocusRequester
          onMoveToTop()
        },
        onKeyboardVisibilityChange = { visible ->
          keyboardWasOpen.value = visible
          if (visible && !recentExpanded) {
            onMoveToTop()
          }
        },
        suggestions = suggestions.value,
        onSubmit = onSearch,
        onCamera = onCamera,
      )
      // Suggestions take the space of the recent lookups while they are shown.
      if (!showSuggestions) {
        // weight with fill = false lets the recent list use up to the remaining height without
        // being stretched to it.
        Box(modifier = Modifier.weight(1f, fill = false).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
          // Expanding or collapsing the recent list drops focus, hides the keyboard, and cancels
          // any pending keyboard target, so the effect above does not pull focus back.
          RecentLookups(history, recentExpanded, {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            pendingKeyboardTarget.value = null
            onRecentExpanded(it)
          }, onRecentLookup, onHistory)
        }
      }
    }
  }
}

private fun lookupStateOf(state: MutableState<LookupState>): LookupState = state.value

// Restores a matching earlier lookup from the history if there is one; otherwise pushes the
// current lookup onto the history (at most 20 entries) and searches the new input.
private fun lookupInputHandler(
    active: Boolean,
    list: SnapshotStateList<Pair<LookupInput, LookupState>>,
    model: LexiModel,
    state: State<LookupState>,
    text: MutableState<String>,
    context: MutableState<String>,
    searching: MutableState<Boolean>,
    slideBack: MutableState<Boolean>,
    generation: MutableIntState,
    input: LookupInput,
) {
    // Does nothing when inactive or when state.value.readyFor returns true for the normalized
    // input. In the selection window, state is the last shown result, so repeating its own lookup
    // is ignored.
    val normalized = input.normalized()
    if (!active || state.value.readyFor(normalized)) return
    // popThrough also drops every entry after the match, so going back from the restored lookup
    // skips the ones that were pushed after it.
    val cached = list.popThrough { (_, cachedState) -> cachedState.readyFor(normalized) }
    if (cached != null) {
        restoreLookup(model, text, context, searching, slideBack, generation, cached)
        return
    }
    // Caps the history at 20 by dropping the oldest entry before the push.
    if (list.size >= 20) list.removeAt(0)
    // Captures the lookup being left before the fields are overwritten, so the pushed entry can
    // restore it later; a shown result carries its own input.
    val currentText = text.value
    val currentContext = context.value
    list += ((state.value as? LookupState.Ready)?.result?.input ?: LookupInput(currentText, currentContext)) to state.value
    text.value = normalized.text
    context.value = normalized.context
    // A new search slides forward, and the generation bump gives the result area a new key, so the
    // new result slides in.
    slideBack.value = false
    generation.intValue += 1
    searching.value = true
    model.search(text.value, context.value)
}

/**
 * Header of the selection window: the app icon, its name, a divider and a subtitle in the in-app
 * language.
 */
@Composable
private fun BrandHeading(modifier: Modifier = Modifier) {
    val subtitle = tr("一词一境，温故知新", "Every word, in its living context.")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(R.drawable.lexi_icon),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(40.dp),
            )
        }
        Text("Lexi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "|",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Page heading with an optional page icon. The heading semantics let screen readers navigate by
 * headings.
 */
@Composable
fun PageTitle(name: String, page: Page? = null) {
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .semantics { heading() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        page?.let {
            PageIcon(it, MaterialTheme.colorScheme.primary, Modifier.size(27.dp))
        }
        Text(name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * Floating tab bar with equal-width tabs. The review tab is left out while review is disabled. A
 * highlight springs behind the selected tab to index × itemWidth. For example, four tabs over 400
 * dp give 100 dp each, and selecting the third moves the highlight to 200 dp. A page missing from
 * the bar is clamped to index 0, so the highlight rests under the first tab.
 */
@Composable
private fun FloatingNavigation(page: Page, reviewEnabled: Boolean, select: (Page) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 22.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        FrostedCard(modifier = Modifier.widthIn(max = 510.dp).fillMaxWidth(), radius = 40) {
            BoxWithConstraints(Modifier.padding(5.dp).selectableGroup()) {
                val available = if (reviewEnabled) Page.entries else Page.entries.filterNot { it == Page.REVIEW }
                val itemWidth = maxWidth / available.size
                val indicator by animateDpAsState(
                    available.indexOf(page).coerceAtLeast(0) * itemWidth,
                    spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow),
                    label = "Selected tab",
                )
                // Highlight that slides behind the selected tab
                Box(
                    Modifier
                        .offset(x = indicator)
                        .width(itemWidth)
                        .height(53.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                )
                // Drawn after the highlight, so the tabs sit on top of it. Each tab is marked
                // selectable with the Tab role inside the selectable group.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    available.forEach { item ->
                        val selected = item == page
                        val tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                        Column(
                            Modifier
                                .weight(1f)
                                .height(53.dp)
                                .clip(CircleShape)
                                .selectable(
                                    selected = selected,
                                    role = Role.Tab,
                                    onClick = { select(item) },
                                ),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            PageIcon(item, tint)
                            Text(item.label.display(), color = tint, style = MaterialTheme.typography.labelMedium, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws each page's icon on a 24-unit grid scaled to the canvas width, with strokes 1.6 units
 * wide. At the default 22 dp, one unit is 22/24 of a dp.
 */
@Composable
private fun PageIcon(page: Page, color: Color, modifier: Modifier = Modifier.size(22.dp)) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(width = size.width / 24f * 1.6f)
        val scale = size.width / 24f
        when (page) {
            Page.LOOKUP -> drawLookupMark(color)
            Page.REVIEW -> {
                drawRoundRect(color, Offset(5f * scale, 3f * scale), Size(14f * scale, 18f * scale), CornerRadius(2f * scale), style = stroke)
                drawLine(color, Offset(9f * scale, 9f * scale), Offset(15f * scale, 9f * scale), stroke.width)
                drawLine(color, Offset(9f * scale, 14f * scale), Offset(13f * scale, 14f * scale), stroke.width)
            }
            // Three upright bars, 4 by 16 units, starting at x = 4, 10 and 16.
            Page.LIBRARY -> listOf(4f, 10f, 16f).forEach { x -> drawRoundRect(color, Offset(x * scale, 4f * scale), Size(4f * scale, 16f * scale), CornerRadius(scale), style = stroke) }
            // Three slider lines at y = 6, 12 and 18, with the knob at x = 15 on the middle line
            // and x = 9 on the others. Each line stops 2.5 units on either side of the knob,
            // leaving a small gap around the 2.2-unit circle.
            Page.SETTINGS -> listOf(6f, 12f, 18f).forEach { y ->
                val knob = if (y == 12f) 15f else 9f
                drawLine(color, Offset(4f * scale, y * scale), Offset(knob * scale - 2.5f * scale, y * scale), stroke.width)
                drawCircle(color, 2.2f * scale, Offset(knob * scale, y * scale), style = stroke)
                drawLine(color, Offset(knob * scale + 2.5f * scale, y * scale), Offset(20f * scale, y * scale), stroke.width)
            }
        }
    }
}

private fun setLexiAppPage(state: MutableState<Page>, page: Page) { state.value = page }

private fun setLexiAppQuery(state: MutableState<String>, query: String) { state.value = query }

private fun setLexiAppSelection(state: MutableState<String>, selection: String) { state.value = selection }

private fun setLexiAppIndex(state: MutableIntState, index: Int) { state.intValue = index }

private fun setLexiAppScroll(state: MutableIntState, scroll: Int) { state.intValue = scroll }

private fun setLexiAppStep(state: MutableIntState, step: Int) { state.intValue = step }

private fun lexiAppLookupState(state: State<LookupState>): LookupState = state.value

private fun lexiAppSpelling(state: State<SearchSpelling>): SearchSpelling = state.value

private fun lexiAppSuggestions(state: State<List<SearchSuggestion>>): List<SearchSuggestion> = state.value

private fun lexiAppSavedCards(state: State<List<SavedCard>>): List<SavedCard> = state.value

private fun lexiAppHistory(state: State<List<HistoryEntry>>): List<HistoryEntry> = state.value

private fun lexiAppReviewSession(state: State<ReviewSession>): ReviewSession = state.value

private fun lexiAppFlag(state: State<Boolean>): Boolean = state.value

private fun lexiAppLocalized(state: State<LocalizedText>): LocalizedText = state.value

private fun lexiAppSetLookupState(state: MutableState<LookupState>, lookup: LookupState) { state.value = lookup }

private fun lexiAppSetSpelling(state: MutableState<SearchSpelling>, spelling: SearchSpelling) { state.value = spelling }

private fun lookupHomeSetSuggestions(state: MutableState<List<SearchSuggestion>>, suggestions: List<SearchSuggestion>) { state.value = suggestions }

private fun lookupHomeSetFocusRequester(state: MutableState<FocusRequester>, focusRequester: FocusRequester) { state.value = focusRequester }

private fun selectionSetQuery(state: MutableState<String>, query: String) { state.value = query }

private fun selectionSetCard(state: MutableState<String>, card: String) { state.value = card }

private fun selectionSetIndex(state: MutableIntState, index: Int) { state.intValue = index }

private fun selectionSetStep(state: MutableIntState, step: Int) { state.intValue = step }

private fun selectionLookupState(state: State<LookupState>): LookupState = state.value

private fun selectionSavedCards(state: State<List<SavedCard>>): List<SavedCard> = state.value

private fun selectionFlag(state: State<Boolean>): Boolean = state.value

private fun selectionLocalized(state: State<LocalizedText>): LocalizedText = state.value

private fun selectionSetLookupState(state: MutableState<LookupState>, lookup: LookupState) { state.value = lookup }

private fun floatingNavigationDp(state: State<Dp>): Float = state.value.value

/** The lookup tab's magnifier on the 24-unit grid: a lens and its handle. */
private fun DrawScope.drawLookupMark(color: Color) {
    val scale = size.width / 24f
    val stroke = Stroke(width = 1.6f * scale)
    drawCircle(color, 6.5f * scale, Offset(10.5f * scale, 10.5f * scale), style = stroke)
    // The handle starts on the lens rim along the diagonal: 10.5 + 6.5 / √2 ≈ 15.1, so 15.2 sits
    // just outside the circle.
    drawLine(color, Offset(15.2f * scale, 15.2f * scale), Offset(20f * scale, 20f * scale), stroke.width)
}

/** Reads a string resource in the in-app language rather than the system's. */
@Composable
fun Boolean.t(id: Int): String {
    // true selects English and false Simplified Chinese. A copy of the current configuration gets
    // that locale, and a configuration context is created from it on each call to read the string.
    val context = LocalContext.current
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(if (this) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE)
    return context.createConfigurationContext(configuration).getString(id)
}

// Puts an earlier selection lookup back: its input in the fields and its state on screen.
private fun restoreLookup(
    model: LexiModel,
    text: MutableState<String>,
    context: MutableState<String>,
    searching: MutableState<Boolean>,
    slideBack: MutableState<Boolean>,
    generation: MutableIntState,
    entry: Pair<LookupInput, LookupState>,
) {
    // The restored input goes back into the fields as it was stored.
    text.value = entry.first.text
    context.value = entry.first.context
    slideBack.value = false
    // The key bump gives the restored state a new result slot, and with slideBack false it slides
    // forward.
    generation.intValue += 1
    // An Idle entry goes back to the form with no result area. Any other state, including Loading,
    // shows the result area.
    searching.value = entry.second != LookupState.Idle
    model.restoreLookup(entry.second)
}

@Composable
internal fun LexiLogo(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.lexi_icon), contentDescription = null, modifier = modifier)
}

/** The home's search: query and context fields, the ＋ menu (context, photo), suggestions and submit. */
@Composable
internal fun LookupSearchBar(
    modifier: Modifier,
    query: String,
    context: String,
    atTop: Boolean,
    contextVersion: Int,
    queryFocusRequester: FocusRequester,
    contextFocusRequester: FocusRequester,
    onQuery: (String) -> Unit,
    onContext: (String) -> Unit,
    onQueryFocus: () -> Unit,
    onContextFocus: () -> Unit,
    onKeyboardVisibilityChange: (Boolean) -> Unit,
    suggestions: List<SearchSuggestion>,
    onSubmit: (SearchSuggestion?) -> Unit,
    onCamera: () -> Unit,
) {
    // The keyboard is considered visible whenever the IME inset is above zero. The effect reports
    // the first value and then only changes.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    LaunchedEffect(keyboardVisible) { onKeyboardVisibilityChange(keyboardVisible) }
    // Search on either keyboard and the button both submit with null, meaning no suggestion was
    // chosen.
    val submit = KeyboardActions(onSearch = { onSubmit(null) })
    var menuOpen by remember { mutableStateOf(false) }
    // Add context shows the field until the bar leaves the top; text keeps it.
    var contextShown by remember { mutableStateOf(false) }
    LaunchedEffect(atTop) { if (!atTop) contextShown = false }
    // requestFocus throws when the requester is not attached, and runCatching absorbs that.
    LaunchedEffect(contextShown) { if (contextShown) runCatching { contextFocusRequester.requestFocus() } }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FrostedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(queryFocusRequester)
                        .onFocusChanged { if (it.isFocused) onQueryFocus() },
                    placeholder = { Text(tr("输入单词、短语或句子", "Type a word, phrase or sentence")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = submit,
                    trailingIcon = {
                        Box {
                            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.Add, contentDescription = tr("更多", "More")) }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(text = { Text(tr("补充上下文", "Add context")) }, onClick = { menuOpen = false; contextShown = true })
                                DropdownMenuItem(text = { Text(tr("拍照或从相册识字", "Read text from a photo")) }, onClick = { menuOpen = false; onCamera() })
                            }
                        }
                    },
                )
                // The context field stays while it has text, even after the menu's request has
                // been reset by the composer leaving the top.
                if (contextShown || context.isNotEmpty()) {
                    key(contextVersion) {
                        OutlinedTextField(
                            value = context,
                            onValueChange = onContext,
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(contextFocusRequester)
                                .onFocusChanged { if (it.isFocused) onContextFocus() },
                            placeholder = { Text(tr("上下文（可选）", "Context (optional)")) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = submit,
                        )
                    }
                }
                Button(
                    onClick = { onSubmit(null) },
                    modifier = Modifier.align(Alignment.End),
                ) { Text(tr("查询", "Look up")) }
            }
        }
        if (suggestions.isNotEmpty()) {
            // A chosen suggestion is submitted through onSubmit, and filling one only replaces the
            // query.
            SearchSuggestionPanel(query, suggestions, onSearch = onSubmit, onFill = onQuery)
        }
    }
}

@Composable
private fun LookupWordmark(
    modifier: Modifier = Modifier,
) {
    Text(
        text = "Lexi",
        style = MaterialTheme.typography.displayLarge.copy(
            brush = Brush.horizontalGradient(
                listOf(
                    MaterialTheme.colorScheme.onPrimaryContainer,
                    Color(0xFF217C83),
                    Color(0xFF2C64CF),
                ),
            ),
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-3).sp,
        ),
        modifier = modifier.semantics(mergeDescendants = false) { heading() },
    )
}

/**
 * Compact lookup window for a piece of selected text. It searches the selection at once, keeps its
 * own back history of earlier lookups, and passes every new lookup through lookupInputHandler. The
 * window is limited to 78% of the screen height.
 */
@Composable
fun SelectionWindow(
    model: LexiModel,
    selectedText: String,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // selectedText seeds the query only when the window is first created. After that, the saved
    // value wins.
    val inputText = rememberSaveable { mutableStateOf(selectedText) }
    val inputContext = rememberSaveable { mutableStateOf("") }
    val searching = rememberSaveable { mutableStateOf(false) }
    // The slide direction is not saved and starts as forward.
    val slideBack = remember { mutableStateOf(false) }
    val formKey = rememberSaveable { mutableIntStateOf(0) }
    // Counts searches, and its value keys the result slide.
    val selectionSearchCount = rememberSaveable { mutableIntStateOf(0) }
    val layoutDirection = LocalLayoutDirection.current
    val lookup = model.lookup.collectAsStateWithLifecycle()
    val cards = model.cards.collectAsStateWithLifecycle()
    val working = model.working.collectAsStateWithLifecycle()
    val transientNotice = model.notice.collectAsStateWithLifecycle()
    // Held with plain remember, so this history is not saved across recreation.
    val selectionHistory = remember {
        mutableStateListOf<Pair<LookupInput, LookupState>>()
    }
    // The last result shown, which a new lookup keeps in the history for back.
    val shown = remember { mutableStateOf<LookupState>(LookupState.Idle) }
    // Runs after a successful composition and copies only Ready states, so shown keeps the last
    // result while a new one is loading.
    if (lookup.value is LookupState.Ready) SideEffect { shown.value = lookup.value }

    // The selection is looked up at once, on the first composition only.
    LaunchedEffect(Unit) {
        // searching is saved, so a recreated window whose search already started does not send it
        // again.
        if (!searching.value) {
            selectionSearchCount.intValue += 1
            searching.value = true
            model.search(inputText.value, inputContext.value)
        }
    }

    // Back goes through this window's history only while it has entries. With an empty history,
    // this handler is disabled and back is left to other handlers.
    BackHandler(enabled = selectionHistory.isNotEmpty()) {
        selectionHistory.removeLastOrNull()?.let { entry ->
            restoreLookup(model, inputText, inputContext, searching, slideBack, selectionSearchCount, entry)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.78f),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.background,
    ) {
        SelectionWindowContent(
            model = model,
            query = inputText,
            context = inputContext,
            searching = searching,
            slideBack = slideBack,
            formKey = formKey,
            resultKey = selectionSearchCount,
            direction = layoutDirection,
            lookupState = lookup,
            savedCards = cards,
            loadingCards = working,
            statusText = transientNotice,
            onOpenApp = onOpenSettings,
            onEvent = { input ->
                lookupInputHandler(
                    true, selectionHistory, model, shown, inputText, inputContext, searching, slideBack,
                    selectionSearchCount, input,
                )
            },
        )
    }
}

/**
 * Body of the selection window. The header has a button that opens the app. Below it are the query
 * form and an animated result area keyed by the search count, followed by the model's notice as
 * text.
 */
@Composable
private fun SelectionWindowContent(
    model: LexiModel,
    query: MutableState<String>,
    context: MutableState<String>,
    searching: MutableState<Boolean>,
    slideBack: MutableState<Boolean>,
    formKey: MutableIntState,
    resultKey: MutableIntState,
    direction: LayoutDirection,
    lookupState: State<LookupState>,
    savedCards: State<List<SavedCard>>,
    loadingCards: State<Boolean>,
    statusText: State<LocalizedText?>,
    onOpenApp: () -> Unit,
    onEvent: (LookupInput) -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandHeading(modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenApp) {
                AppPreviewContent()
            }
        }

        // Any edit to the query or context clears the model's lookup, so a result never sits under
        // input it does not match.
        SelectionLookupForm(
            query.value,
            context.value,
            lookupState.value is LookupState.Loading,
            {
                query.value = it
                // Editing the query while a result is shown slides back to a fresh form.
                if (searching.value) {
                    slideBack.value = true
                    context.value = ""
                    formKey.intValue++
                    searching.value = false
                }
                model.clearLookup()
            },
            {
                context.value = it
                model.clearLookup()
            },
            {
                // A search always slides forward, and the result being left is kept for back.
                onEvent(LookupInput(query.value, context.value))
            },
            formKey.intValue,
        )

        // Null while the form is shown; otherwise the visit number keys the result slide.
        val targetVisit = resultKey.intValue.takeIf { searching.value }
        // slideBack picks the direction: true slides back to the form, false slides forward to a
        // result.
        AnimatedContent(
            targetState = targetVisit,
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds(),
            transitionSpec = { screenSlide(!slideBack.value, direction) },
            label = "Selected text result",
        ) { shownVisit ->
            val isCurrent = shownVisit == targetVisit
            // An outgoing result keeps showing the lookup it had while it was current.
            var resultSnapshot by remember { mutableStateOf(lookupState.value) }
            // While current, the snapshot follows the live state. Once the content is outgoing,
            // the copying stops and the snapshot keeps the last value.
            if (isCurrent) {
                SideEffect {
                    resultSnapshot = lookupState.value
                }
            }
            // Saving and removing are disabled while the model is working or while this result is
            // sliding out.
            LookupResultContent(
                lookupState = if (isCurrent) lookupState.value else resultSnapshot,
                savedCards = savedCards.value,
                readOnly = loadingCards.value || !isCurrent,
                onSave = SaveSelectionResult(model),
                onRemove = RemoveSavedLookupResult(model),
                onOpenSettings = onOpenApp,
                onLookup = { input ->
                    if (isCurrent) {
                        onEvent(input)
                    }
                },
                onRetry = { model.search(query.value, context.value) },
            )
        }
        // The notice is shown here as it is and is not cleared by this window.
        val status = statusText.value
        if (status != null) {
            Text(text = status.display(), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The query and context fields of the selection window, with its search button. */
@Composable
private fun SelectionLookupForm(
    query: String,
    context: String,
    loading: Boolean,
    onQuery: (String) -> Unit,
    onContext: (String) -> Unit,
    onSearch: () -> Unit,
    formKey: Int,
) {
    // Bumping formKey recreates both fields, so no focus or edit state from the old form carries
    // over.
    key(formKey) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), label = { Text(tr("查询", "Query")) })
            OutlinedTextField(context, onContext, Modifier.fillMaxWidth(), label = { Text(tr("上下文（可选）", "Context (optional)")) })
            // Disabled while a lookup is loading or while the query is blank.
            Button(onSearch, Modifier.align(Alignment.End), enabled = !loading && query.isNotBlank()) {
                Text(tr("查询", "Look up"))
            }
        }
    }
}

/** The label of the button that opens the app on Settings. */
@Composable
private fun AppPreviewContent() {
    // The label comes from tr, with a Chinese and an English text.
    Text(tr("打开 Lexi 设置", "Open Lexi settings"))
}

package io.github.brasarix.lexi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.layout.consumeWindowInsets

// Content of one page in the animated page switch: the photo lookup, a lookup result,
// the history or another page.
@Composable
internal fun AnimatedContentScope.LexiAppShownContent(
    shown: PageContent,
    homePage: PageContent,
    holder: SaveableStateHolder,
    model: LexiModel,
    paddingValues: PaddingValues,
    trayOpen: MutableState<Boolean>,
    overlayOpen: MutableState<Boolean>,
    appearance: Appearance,
    managingHistory: MutableState<Boolean>,
    page: MutableState<Page>,
    historyOpen: MutableState<Boolean>,
    openAi: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    lookup: State<LookupState>,
    lookupScroll: ScrollState,
    resultOpen: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    spelling: State<SearchSpelling?>,
    backStack: SnapshotStateList<AppLocation>,
    contextVersion: MutableIntState,
    scrollStart: MutableIntState,
    lookupVisit: MutableIntState,
    navigationForward: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    confirmExit: MutableState<Boolean>,
    managingLibrary: MutableState<Boolean>,
    cards: State<List<SavedCard>>,
    working: State<Boolean>,
    history: State<List<HistoryEntry>>,
    personalSearchItems: State<List<SearchSuggestion>>,
    reviewSession: State<ReviewSession>,
) {
    // widthIn comes before fillMaxWidth, so content fills the available width up to 640dp and does
    // not grow wider. All page kinds share this modifier.
    val fillWidth = Modifier
        .widthIn(max = 640.dp)
        .fillMaxWidth()
    // The branches are checked in order, so a page with photo set shows the photo lookup even if
    // it also carries a resultVisit.
    when {
        shown.photo -> {
            // The lookup state is shared with text lookups, so loading, ready and error states
            // count for the photo sheet only while a photo request is pending.
            val keepPhotoLookup = trayOpen.value
            val photoIsLoading = keepPhotoLookup && lookup.value is LookupState.Loading
            val photoIsReady = keepPhotoLookup && lookup.value is LookupState.Ready
            val pendingPhotoError = (lookup.value as? LookupState.Failed)
                ?.takeIf { keepPhotoLookup }
            // This drops the pending request and hides both the lookup and the sheet, so a later
            // lookup result is no longer tied to the photo.
            val closePhotoLookup = {
                clearPhotoRequest(model, trayOpen)
                navigationForward.value = false
                overlayOpen.value = false
            }
            // The origin is read here, before photoOrigin is set to null further down. It is
            // stored with its query, context and lookup cleared, so going back to it does not
            // replay the old result.
            val applyPhotoLookup = {
                model.photoOrigin
                    ?.copy(
                        query = "",
                        context = "",
                        lookup = LookupState.Idle
                    )
                    ?.let { origin ->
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
                            origin
                        )
                    }
                (lookup.value as? LookupState.Ready)
                    ?.result
                    ?.input
                    ?.let { input ->
                        query.value = input.text
                        // When the lookup is not Ready, the query fields keep their current text
                        // and context, but the results are still shown.
                        context.value = input.context
                    }
                contextVersion.intValue = contextVersion.intValue + 1
                resultOpen.value = true
                checkSpelling.value = false
                trayOpen.value = false
                model.photoOrigin = null
                navigationForward.value = true
                resetLookupScroll(scrollStart, lookupVisit)
                overlayOpen.value = false
            }
            val lookupPhotoForm = ClearPhotoRequestReference(model, trayOpen)
            // When no photo origin is recorded, the current location is used as the place to come
            // back to from settings.
            val openPhotoSettings = {
                val origin = model.photoOrigin ?: snapshotLocation(
                    lookupScroll,
                    page,
                    historyOpen,
                    openAi,
                    query,
                    context,
                    lookup,
                    resultOpen,
                    checkSpelling,
                    spelling
                )
                clearPhotoRequest(model, trayOpen)
                overlayOpen.value = false
                openAiSettings(
                    backStack,
                    page,
                    historyOpen,
                    openAi,
                    navigationForward,
                    query,
                    context,
                    resultOpen,
                    checkSpelling,
                    lookup,
                    spelling,
                    lookupScroll,
                    origin
                )
            }
            // Each change of the photo query context starts a new photo lookup with the current
            // languages, word class and query fields.
            val updatePhotoQuery = { image: String ->
                searchPhotoImage(
                    model,
                    trayOpen,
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
                    image
                )
            }
            PhotoLookup(
                active = overlayOpen.value,
                sending = photoIsLoading,
                completed = photoIsReady,
                failure = pendingPhotoError,
                onDismiss = closePhotoLookup,
                onComplete = applyPhotoLookup,
                onClearRequest = lookupPhotoForm,
                onSettings = openPhotoSettings,
                onVision = updatePhotoQuery
            )
        }
        shown.resultVisit != null -> {
            // remember has no key, so this keeps the ScrollState passed on first composition even
            // if a different one is passed later.
            val resultScrollState = remember { lookupScroll }
            // Both copies start from the values seen on first composition and change only through
            // the SideEffect below.
            val rememberLookupState = remember { mutableStateOf(lookup.value) }
            val rememberSpellingState = remember { mutableStateOf(spelling.value) }
            val homePageShown = shown == homePage
            if (homePageShown) {
                // Keeps the last live result so that a page left behind shows what it showed before.
                SideEffect {
                    // SideEffect runs after a composition is applied, so these copies trail the
                    // live values by one composition. The home page reads the live values
                    // directly, so the lag is not seen there.
                    rememberLookupState.value = lookup.value
                    rememberSpellingState.value = spelling.value
                }
            }
            // A page that is no longer the home page, for example while it animates out, keeps
            // showing its frozen result instead of the live lookup.
            val pageLookupState = if (homePageShown) lookup.value else rememberLookupState.value
            Column(
                modifier = fillWidth
                    .fillMaxHeight()
                    .padding(horizontal = 18.dp, vertical = 0.dp)
            ) {
                val openHistoryPage = {
                    openHistory(navigationForward, managingHistory, historyOpen)
                }
                // The history button is disabled on pages that are not the home page, for the same
                // reason the callbacks below are gated.
                TextButton(
                    onClick = openHistoryPage,
                    enabled = homePageShown,
                    content = {
                        Icon(
                            imageVector = Icons.Outlined.History,
                            contentDescription = null
                        )
                    }
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(resultScrollState)
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // This uses the same live-or-frozen choice as pageLookupState, so the notice
                    // and the result always come from the same moment.
                    val spellingNotice = if (homePageShown) spelling.value else rememberSpellingState.value
                    if (spellingNotice != null) {
                        SearchSpellingNotice(
                            hint = spellingNotice,
                            loading = pageLookupState == LookupState.Loading,
                            onLookup = { input ->
                                if (homePageShown) {
                                    // While AnimatedContent switches pages, the outgoing page is
                                    // still composed. Every action here is gated on homePageShown
                                    // so that only the current page can start a lookup or change
                                    // the shared state.
                                    lookupAgain(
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
                                        appearance,
                                        model,
                                        navigationForward,
                                        composerAtTop,
                                        recentExpanded,
                                        scrollStart,
                                        lookupVisit,
                                        input
                                    )
                                }
                            }
                        )
                    }
                    // Cards become read-only while a spelling notice is visible or when this is
                    // not the home page, so stale results cannot be edited.
                    LookupResultContent(
                        lookupState = pageLookupState,
                        savedCards = cards.value,
                        readOnly = working.value || !homePageShown,
                        onSave = SaveLookupResult(model),
                        onRemove = RemoveSavedLookupResult(model),
                        onOpenSettings = {
                            if (homePageShown) {
                                openAiSettings(
                                    backStack,
                                    page,
                                    historyOpen,
                                    openAi,
                                    navigationForward,
                                    query,
                                    context,
                                    resultOpen,
                                    checkSpelling,
                                    lookup,
                                    spelling,
                                    lookupScroll,
                                )
                            }
                        },
                        onLookup = { input ->
                            if (homePageShown) {
                                lookupAgain(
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
                                    appearance,
                                    model,
                                    navigationForward,
                                    composerAtTop,
                                    recentExpanded,
                                    scrollStart,
                                    lookupVisit,
                                    input
                                )
                            }
                        },
                        onRetry = {
                            if (homePageShown) {
                                // The retry reads the current query and context, not any
                                // value copied into this page.
                                model.runLookup(query, context, checkSpelling)
                            }
                        }
                    )
                }
            }
        }
        shown.history -> {
            // The fixed key "History" keeps the saved state of the history page across page
            // switches. It must not equal any page name used as a key below, or the two pages
            // would share saved state.
            holder.SaveableStateProvider("History") {
                LexiAppHistoryContent(
                    modifier = fillWidth,
                    managingHistory = managingHistory,
                    page = page,
                    managingLibrary = managingLibrary,
                    historyOpen = historyOpen,
                    composerAtTop = composerAtTop,
                    recentExpanded = recentExpanded,
                    backStack = backStack,
                    openAi = openAi,
                    query = query,
                    context = context,
                    lookup = lookup,
                    lookupScroll = lookupScroll,
                    resultOpen = resultOpen,
                    checkSpelling = checkSpelling,
                    spelling = spelling,
                    appearance = appearance,
                    scrollStart = scrollStart,
                    lookupVisit = lookupVisit,
                    model = model,
                    contextVersion = contextVersion,
                    confirmExit = confirmExit,
                    history = history,
                    working = working,
                    navigationForward = navigationForward
                )
            }
        }
        else -> {
            // Saved state is keyed by page name, so pages with the same name share their saved UI
            // state.
            holder.SaveableStateProvider(shown.page.name) {
                LexiAppPage(
                    shown, fillWidth, paddingValues, model, recentExpanded, composerAtTop, query, context, page,
                    historyOpen, openAi, lookup, lookupScroll, resultOpen, checkSpelling, spelling, backStack,
                    contextVersion, scrollStart, lookupVisit, overlayOpen, appearance, managingHistory, homePage,
                    managingLibrary, history, personalSearchItems, navigationForward, cards, working, reviewSession
                )
            }
        }
    }
}

// A photo-search handler, two state readers and the history page content with its callbacks.
internal fun searchPhotoImage(
    model: LexiModel,
    trayOpen: MutableState<Boolean>,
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
    image: String,
) {
    // Remember where the photo search started only for the first pending image search.
    if (!trayOpen.value) {
        // Capture the current location now, before the search runs, so the start of the photo
        // search can be recorded.
        model.photoOrigin = (
            snapshotLocation(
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
            )
        )
    }
    // Raise the flag only after the origin check above, so that check sees whether a search was
    // already pending; a later call while still pending keeps the first origin.
    trayOpen.value = true
    // The search word is read at call time, so the query uses whatever the field holds when the
    // image is submitted.
    model.searchImage(image, context.value)
}

/**
 * Plain read of the current lookup state.
 */
private fun lookupStateOf(state: MutableState<LookupState>): LookupState = state.value

/**
 * Plain read of the current search spelling.
 */
private fun searchSpellingOf(state: MutableState<SearchSpelling>): SearchSpelling = state.value

/**
 * Wires the history page to the shared screen state; retry and select callbacks receive the same
 * state objects, so their changes show up on this page.
 */
@Composable
internal fun LexiAppHistoryContent(
    modifier: Modifier,
    managingHistory: MutableState<Boolean>,
    page: MutableState<Page>,
    managingLibrary: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    backStack: SnapshotStateList<AppLocation>,
    openAi: MutableState<Boolean>,
    query: MutableState<String>,
    context: MutableState<String>,
    lookup: State<LookupState>,
    lookupScroll: ScrollState,
    resultOpen: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    spelling: State<SearchSpelling?>,
    appearance: Appearance,
    scrollStart: MutableIntState,
    lookupVisit: MutableIntState,
    model: LexiModel,
    contextVersion: MutableIntState,
    confirmExit: MutableState<Boolean>,
    history: State<List<HistoryEntry>>,
    working: State<Boolean>,
    navigationForward: MutableState<Boolean>,
) {
    // Read the history list, loading flag and expanded flag into locals here, so HistoryPage gets
    // plain values and changes to these states recompose this function.
    val historyEntries = history.value
    val isHistoryLoading = working.value
    val isExpanded = managingHistory.value
    // Expansion is passed down as a value and written back through onExpandedChange, so
    // HistoryPage never holds the state object itself.
    HistoryPage(
        modifier = modifier,
        history = historyEntries,
        working = isHistoryLoading,
        managing = isExpanded,
        onManage = { value -> managingHistory.value = value },
        onBack = GoBackFromPage(
            backStack, page, managingLibrary, historyOpen, managingHistory, navigationForward,
            composerAtTop, recentExpanded, appearance, model, lookupScroll, openAi, query, context, lookup,
            resultOpen, checkSpelling, spelling, scrollStart, lookupVisit, contextVersion, confirmExit,
        ),
        onOpen = LookupAgainReference2(
            backStack, lookupScroll, page, historyOpen, openAi, query, context, lookup, resultOpen,
            checkSpelling, spelling, appearance, model, navigationForward, composerAtTop, recentExpanded,
            scrollStart, lookupVisit,
        ),
        onDelete = DeleteHistoryAction(model),
        onClear = ClearHistoryAction(model),
    )
}

// Draws the page for the given content (lookup, review, library or settings)
// and wires its callbacks to the app's navigation state and model.
@Composable
internal fun LexiAppPage(
  content: PageContent,
  modifier: Modifier,
  paddingValues: PaddingValues,
  model: LexiModel,
  recentExpanded: MutableState<Boolean>,
  composerAtTop: MutableState<Boolean>,
  query: MutableState<String>,
  context: MutableState<String>,
  page: MutableState<Page>,
  historyOpen: MutableState<Boolean>,
  openAi: MutableState<Boolean>,
  lookup: State<LookupState>,
  lookupScroll: ScrollState,
  resultOpen: MutableState<Boolean>,
  checkSpelling: MutableState<Boolean>,
  spelling: State<SearchSpelling?>,
  backStack: SnapshotStateList<AppLocation>,
  contextVersion: MutableIntState,
  scrollStart: MutableIntState,
  lookupVisit: MutableIntState,
  overlayOpen: MutableState<Boolean>,
  appearance: Appearance,
  managingHistory: MutableState<Boolean>,
  homePage: PageContent,
  managingLibrary: MutableState<Boolean>,
  history: State<List<HistoryEntry>>,
  personalSearchItems: State<List<SearchSuggestion>>,
  navigationForward: MutableState<Boolean>,
  cards: State<List<SavedCard>>,
  working: State<Boolean>,
  reviewSession: State<ReviewSession>
) {
    // Only the lookup page consumes the window insets of innerPadding. The other pages take the
    // modifier unchanged.
    when (content.page) {
        Page.LOOKUP -> {
            LookupHome(
                modifier.consumeWindowInsets(paddingValues),
                query.value,
                context.value,
                contextVersion.intValue,
                history.value,
                composerAtTop.value,
                recentExpanded.value,
                personalSearchItems.value,
                SuggestReference(model),
                {
                    // Clears the one-shot focus request once search is active, so the request is
                    // not replayed on the next recomposition.
                    recentExpanded.value = false
                    composerAtTop.value = true
                },
                { focused ->
                    recentExpanded.value = focused
                    // One focus change sets both flags, so losing focus also ends the active
                    // search.
                    composerAtTop.value = focused
                },
                { query.value = it },
                { context.value = it },
                { suggestion ->
                    val input = LookupInput(
                        suggestion?.text ?: query.value,
                        context.value
                    ).normalized()
                    // Save the current location with its search cleared before opening the result.
                    rememberLocation(
                        backStack, lookupScroll, page, historyOpen, openAi,
                        query, context, lookup, resultOpen,
                        checkSpelling, spelling,
                        snapshotLocation(
                            lookupScroll, page, historyOpen, openAi, query,
                            context, lookup, resultOpen, checkSpelling,
                            spelling
                        ).copy(query = "", context = "", lookup = LookupState.Idle)
                    )
                    // Bumped once per submitted lookup. This happens after the cleared location is
                    // saved and before the result opens, so the saved entry never holds the new
                    // serial.
                    contextVersion.intValue = contextVersion.intValue + 1
                    // The last argument is true only when the typed query was submitted rather
                    // than a picked suggestion. A suggestion's text replaces the query, but the
                    // target word always comes from state.
                    openResult(
                        page, navigationForward, query, context, historyOpen,
                        resultOpen, checkSpelling, scrollStart, lookupVisit,
                        model, input, suggestion == null
                    )
                },
                {
                    // Every handler that opens a surface marks the user as having interacted
                    // first.
                    navigationForward.value = true
                    overlayOpen.value = true
                },
                LookupAgainReference1(
                    backStack, lookupScroll, page, historyOpen, openAi,
                    query, context, lookup, resultOpen,
                    checkSpelling, spelling, appearance, model, navigationForward,
                    composerAtTop, recentExpanded, scrollStart, lookupVisit
                ),
                {
                    // The history sheet flag is cleared in the same handler, so it and the other
                    // sheet are never both flagged open by this path.
                    navigationForward.value = true
                    managingHistory.value = false
                    historyOpen.value = true
                }
            )
        }

        Page.REVIEW -> {
            // The last argument is true only for the page currently shown. This page may be drawn
            // for content that is not current.
            ReviewPage(
                modifier,
                cards.value,
                working.value,
                reviewSession.value,
                SyncReviewSessionReference(model),
                FocusReviewCardReference(model),
                RateReference(model),
                { card ->
                    openSavedCard(
                        backStack, lookupScroll, page, historyOpen, openAi,
                        query, context, lookup, resultOpen,
                        checkSpelling, spelling, model, navigationForward,
                        scrollStart, lookupVisit, card
                    )
                },
                content == homePage
            )
        }

        Page.LIBRARY -> {
            LibraryPage(
                modifier,
                cards.value,
                working.value,
                managingLibrary.value,
                content == homePage,
                { managingLibrary.value = it },
                SetPausedReference(model),
                DeleteCardsReference(model),
                { card ->
                    openSavedCard(
                        backStack, lookupScroll, page, historyOpen, openAi,
                        query, context, lookup, resultOpen,
                        checkSpelling, spelling, model, navigationForward,
                        scrollStart, lookupVisit, card
                    )
                },
                {
                    // The location is saved before closeResult clears the query and target word.
                    // Unlike the lookup path, this keeps the current search in the saved entry.
                    rememberLocation(
                        backStack, lookupScroll, page, historyOpen, openAi,
                        query, context, lookup, resultOpen,
                        checkSpelling, spelling
                    )
                    // The result is closed and the search state reset before navigating, so Lookup
                    // opens without a stale result.
                    closeResult(
                        navigationForward, resultOpen, checkSpelling, query,
                        context, contextVersion, composerAtTop, recentExpanded,
                        scrollStart, lookupVisit, model
                    )
                    Page.LOOKUP.navigateTo(page, navigationForward)
                }
            )
        }

        Page.SETTINGS -> {
            // Settings reads only the expansion flag and gets the model directly, with no
            // navigation callbacks.
            SettingsPage(
                modifier,
                model,
                openAi.value
            )
        }
    }
}

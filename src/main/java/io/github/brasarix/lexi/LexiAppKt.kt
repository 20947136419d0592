/*
 * Renders the body of one page inside the app's animated page switch and wires every user action
 * on it to the shared navigation and lookup state. The branch is picked from flags on the shown
 * PageContent: the photo lookup sheet, a lookup result page, the history list, or a regular page
 * (lookup home, review, library, settings) drawn by LexiAppPage. All the MutableState holders are
 * owned by the caller and shared across pages, so callbacks write to them directly or pass them to
 * helpers such as rememberLocation, openAiSettings, lookupAgain, openResult and closeResult.
 * Handlers that leave a page push the current location onto backStack before they change the query
 * fields or the page. Result pages that are no longer the home page keep a frozen copy of the
 * lookup and spelling state, so they still show their old content during the page transition.
 */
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
    saveableStateHolder: SaveableStateHolder,
    model: LexiModel,
    contentPadding: PaddingValues,
    photoPending: MutableState<Boolean>,
    photoSheetOpen: MutableState<Boolean>,
    appearance: Appearance,
    managingHistory: MutableState<Boolean>,
    page: MutableState<Page>,
    historyOpen: MutableState<Boolean>,
    openAi: MutableState<Boolean>,
    queryText: MutableState<String>,
    queryContext: MutableState<String>,
    lookupState: State<LookupState>,
    scrollState: ScrollState,
    resultsVisible: MutableState<Boolean>,
    checkSpelling: MutableState<Boolean>,
    spellingState: State<SearchSpelling?>,
    backStack: SnapshotStateList<AppLocation>,
    lookupCount: MutableIntState,
    lookupScrollIndex: MutableIntState,
    lookupScrollOffset: MutableIntState,
    navigationForward: MutableState<Boolean>,
    composerAtTop: MutableState<Boolean>,
    recentExpanded: MutableState<Boolean>,
    confirmExit: MutableState<Boolean>,
    managingLibrary: MutableState<Boolean>,
    savedCardsState: State<List<SavedCard>>,
    working: State<Boolean>,
    historyItems: State<List<HistoryEntry>>,
    personalSearchItems: State<List<SearchSuggestion>>,
    reviewSession: State<ReviewSession>,
) {
    // widthIn comes before fillMaxWidth, so the content fills the available width only up to
    // 640dp, and wider windows get a 640dp column. The same modifier is shared by the result,
    // history and regular pages.
    val fillWidth = Modifier
        .widthIn(max = 640.dp)
        .fillMaxWidth()
    // The branches are checked in order, so content with the photo flag set shows the photo sheet
    // even if resultVisit or history is also set. Any content matching none of the three goes to
    // LexiAppPage.
    when {
        shown.photo -> {
            // lookupState is shared with text lookups, so the sheet reflects it only while a photo
            // request is pending. Without this gate, a text lookup that is Loading would show the
            // sheet as sending.
            val keepPhotoLookup = photoPending.value
            val photoIsLoading = keepPhotoLookup && lookupState.value is LookupState.Loading
            val photoIsReady = keepPhotoLookup && lookupState.value is LookupState.Ready
            // failure is non-null only when a photo request is pending and the shared lookup has
            // Failed. For example, pending=false with a Failed state gives null.
            val pendingPhotoError = (lookupState.value as? LookupState.Failed)
                ?.takeIf { keepPhotoLookup }
            // false is stored as the navigation direction, so the sheet closes with the backward
            // slide.
            val closePhotoLookup = {
                clearPhotoRequest(model, photoPending)
                navigationForward.value = false
                photoSheetOpen.value = false
            }
            // If a photo search recorded where it started, that origin is pushed onto backStack
            // with its search cleared, so going back returns to the pre-photo page. After that,
            // the recognised input becomes the query, lookupCount is bumped, results are shown and
            // the pending photo state is reset.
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
                            scrollState,
                            page,
                            historyOpen,
                            openAi,
                            queryText,
                            queryContext,
                            lookupState,
                            resultsVisible,
                            checkSpelling,
                            spellingState,
                            origin
                        )
                    }
                (lookupState.value as? LookupState.Ready)
                    ?.result
                    ?.input
                    ?.let { input ->
                        queryText.value = input.text
                        // When the lookup is not Ready, the query fields keep their previous
                        // values, but the steps below still open the results and clear the photo
                        // state.
                        queryContext.value = input.context
                    }
                lookupCount.intValue = lookupCount.intValue + 1
                resultsVisible.value = true
                checkSpelling.value = false
                photoPending.value = false
                model.photoOrigin = null
                navigationForward.value = true
                resetLookupScroll(lookupScrollIndex, lookupScrollOffset)
                photoSheetOpen.value = false
            }
            // The reference wraps the same model and pending flag that closePhotoLookup clears
            // through clearPhotoRequest.
            val dropPhotoRequest = ClearPhotoRequestReference(model, photoPending)
            // The origin is resolved before clearPhotoRequest runs, so nothing that call does to
            // the model can change it. When no photo search is under way, a fresh snapshot of the
            // current page is used instead.
            val openPhotoSettings = {
                val origin = model.photoOrigin ?: snapshotLocation(
                    scrollState,
                    page,
                    historyOpen,
                    openAi,
                    queryText,
                    queryContext,
                    lookupState,
                    resultsVisible,
                    checkSpelling,
                    spellingState
                )
                clearPhotoRequest(model, photoPending)
                photoSheetOpen.value = false
                openAiSettings(
                    backStack,
                    page,
                    historyOpen,
                    openAi,
                    navigationForward,
                    queryText,
                    queryContext,
                    resultsVisible,
                    checkSpelling,
                    lookupState,
                    spellingState,
                    scrollState,
                    origin
                )
            }
            // Each recognised crop starts a new photo lookup with the current page, flags and
            // query fields.
            val searchPhoto = { image: String ->
                searchPhotoImage(
                    model,
                    photoPending,
                    scrollState,
                    page,
                    historyOpen,
                    openAi,
                    queryText,
                    queryContext,
                    lookupState,
                    resultsVisible,
                    checkSpelling,
                    spellingState,
                    image
                )
            }
            // The derived flags reach the sheet here. For example, pending=true with a Loading
            // lookup gives sending=true, completed=false and failure=null, while pending=false
            // gives false, false and null whatever the lookup state is.
            PhotoLookup(
                active = photoSheetOpen.value,
                sending = photoIsLoading,
                completed = photoIsReady,
                failure = pendingPhotoError,
                onDismiss = closePhotoLookup,
                onComplete = applyPhotoLookup,
                onClearRequest = dropPhotoRequest,
                onSettings = openPhotoSettings,
                onVision = searchPhoto
            )
        }
        // A result page: only the home page reads the live lookup and spelling state and accepts
        // actions. Any other result page shows the values it had when it stopped being home.
        shown.resultVisit != null -> {
            // remember keeps the ScrollState passed on first composition for as long as this page
            // stays in the composition, even if a different one is passed later.
            val resultScrollState = remember { scrollState }
            // The copy starts with the lookup value seen when this page first composed, and is
            // updated only while the page is the home page.
            val rememberLookupState = remember { mutableStateOf(lookupState.value) }
            val rememberSpellingState = remember { mutableStateOf(spellingState.value) }
            // Pages are compared with ==, and only the page equal to homePage counts as live.
            val homePageShown = shown == homePage
            if (homePageShown) {
                // Keeps the last live result so that a page left behind shows what it showed before.
                SideEffect {
                    // SideEffect runs after each successful composition of the home page, so the
                    // copies follow the live values. Once this page is no longer home, the copies
                    // stop updating and keep the last result.
                    rememberLookupState.value = lookupState.value
                    rememberSpellingState.value = spellingState.value
                }
            }
            // Example: while home, a new Loading lookup shows at once; after the page is left, it
            // keeps showing the Ready result copied before it was left.
            val pageLookupState = if (homePageShown) lookupState.value else rememberLookupState.value
            Column(
                modifier = fillWidth
                    .fillMaxHeight()
                    .padding(horizontal = 18.dp, vertical = 0.dp)
            ) {
                // Opening history goes through openHistory with the shared direction, manage flag
                // and history flag.
                val openHistoryPage = {
                    openHistory(navigationForward, managingHistory, historyOpen)
                }
                // The history button is disabled on pages that are not home, so a page sliding out
                // cannot open history.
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
                // weight(1f) gives the scrolling column the height left below the history button,
                // so only the results scroll and the button stays in place.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(resultScrollState)
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The same rule as the lookup state: live spelling on the home page, the
                    // frozen copy elsewhere. A null value hides the notice.
                    val spellingNotice = if (homePageShown) spellingState.value else rememberSpellingState.value
                    if (spellingNotice != null) {
                        // The notice shows loading only when this page's lookup state equals
                        // LookupState.Loading, so a frozen page never shows a later lookup's
                        // progress.
                        SearchSpellingNotice(
                            hint = spellingNotice,
                            loading = pageLookupState == LookupState.Loading,
                            onLookup = { input ->
                                if (homePageShown) {
                                    // Taps on a notice that is not on the home page do nothing. On
                                    // the home page the whole navigation state is passed, so
                                    // lookupAgain can record the current location before it looks
                                    // up the picked input.
                                    lookupAgain(
                                        backStack,
                                        scrollState,
                                        page,
                                        historyOpen,
                                        openAi,
                                        queryText,
                                        queryContext,
                                        lookupState,
                                        resultsVisible,
                                        checkSpelling,
                                        spellingState,
                                        appearance,
                                        model,
                                        navigationForward,
                                        composerAtTop,
                                        recentExpanded,
                                        lookupScrollIndex,
                                        lookupScrollOffset,
                                        input
                                    )
                                }
                            }
                        )
                    }
                    // Cards become read-only while a library action is running or when this is
                    // not the home page, so stale results cannot be edited.
                    LookupResultContent(
                        lookupState = pageLookupState,
                        savedCards = savedCardsState.value,
                        readOnly = working.value || !homePageShown,
                        onSave = SaveLookupResult(model),
                        onRemove = RemoveSavedLookupResult(model),
                        onOpenSettings = {
                            if (homePageShown) {
                                // This call passes no explicit origin, unlike the photo sheet
                                // path, which passes a stored or freshly taken location.
                                openAiSettings(
                                    backStack,
                                    page,
                                    historyOpen,
                                    openAi,
                                    navigationForward,
                                    queryText,
                                    queryContext,
                                    resultsVisible,
                                    checkSpelling,
                                    lookupState,
                                    spellingState,
                                    scrollState,
                                )
                            }
                        },
                        onLookup = { input ->
                            if (homePageShown) {
                                // The same gate as the spelling notice: a related lookup is
                                // started only from the live home page.
                                lookupAgain(
                                    backStack,
                                    scrollState,
                                    page,
                                    historyOpen,
                                    openAi,
                                    queryText,
                                    queryContext,
                                    lookupState,
                                    resultsVisible,
                                    checkSpelling,
                                    spellingState,
                                    appearance,
                                    model,
                                    navigationForward,
                                    composerAtTop,
                                    recentExpanded,
                                    lookupScrollIndex,
                                    lookupScrollOffset,
                                    input
                                )
                            }
                        },
                        onRetry = {
                            if (homePageShown) {
                                // The retry reads the current query and context, not any
                                // value copied into this page.
                                model.runLookup(queryText, queryContext, checkSpelling)
                            }
                        }
                    )
                }
            }
        }
        // The history page keeps its saveable UI state under the fixed key "History", so the state
        // survives leaving the page and coming back.
        shown.history -> {
            saveableStateHolder.SaveableStateProvider("History") {
                // Several states are passed under other names: lookupScrollIndex becomes
                // scrollStart, lookupScrollOffset becomes lookupVisit, and lookupCount becomes
                // contextVersion.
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
                    query = queryText,
                    context = queryContext,
                    lookup = lookupState,
                    lookupScroll = scrollState,
                    resultOpen = resultsVisible,
                    checkSpelling = checkSpelling,
                    spelling = spellingState,
                    appearance = appearance,
                    scrollStart = lookupScrollIndex,
                    lookupVisit = lookupScrollOffset,
                    model = model,
                    contextVersion = lookupCount,
                    confirmExit = confirmExit,
                    history = historyItems,
                    working = working,
                    navigationForward = navigationForward
                )
            }
        }
        else -> {
            // Saveable state is keyed by the page's name, so each Page value keeps its own
            // remembered UI state, and any two contents with the same page share it.
            saveableStateHolder.SaveableStateProvider(shown.page.name) {
                // The arguments are positional and must follow LexiAppPage's parameter order. Here
                // lookupScrollIndex and lookupScrollOffset fill resultGenerationState and
                // resultRequestState, lookupCount fills lookupSerialState, and homePage fills
                // currentContent.
                LexiAppPage(
                    shown, fillWidth, contentPadding, model, recentExpanded, composerAtTop, queryText, queryContext, page,
                    historyOpen, openAi, lookupState, scrollState, resultsVisible, checkSpelling, spellingState, backStack,
                    lookupCount, lookupScrollIndex, lookupScrollOffset, photoSheetOpen, appearance, managingHistory, homePage,
                    managingLibrary, historyItems, personalSearchItems, navigationForward, savedCardsState, working, reviewSession
                )
            }
        }
    }
}

// A photo-search handler, two state readers and the history page content with its callbacks.
internal fun searchPhotoImage(
    model: LexiModel,
    imagePending: MutableState<Boolean>,
    scrollState: ScrollState,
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
    if (!imagePending.value) {
        // Capture the current location now, before the search runs, so the start of the photo
        // search can be recorded.
        model.photoOrigin = (
            snapshotLocation(
                scrollState,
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
    // The flag is set after the check above, so a second image sent while the first is still
    // pending keeps the origin of the first. The origin is captured again only after the pending
    // flag has been cleared.
    imagePending.value = true
    // The context is read at call time, so the query uses whatever the field holds when the
    // image is submitted.
    model.searchImage(image, context.value)
}

/**
 * Returns the holder's current value; a read inside a composable subscribes that scope to later
 * changes.
 */
private fun lookupStateOf(state: MutableState<LookupState>): LookupState = state.value

/**
 * Like lookupStateOf, but for a holder whose spelling value cannot be null, unlike the nullable
 * spelling state used elsewhere in this file.
 */
private fun searchSpellingOf(state: MutableState<SearchSpelling>): SearchSpelling = state.value

/**
 * Adapts the shared app state to HistoryPage: it reads the list, the working flag and the manage
 * flag as plain values, and builds the back, open, delete and clear handlers from the full
 * navigation state and the model.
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
    // Read the history list, loading flag and manage flag into locals here, so HistoryPage gets
    // plain values and changes to these states recompose this function.
    val historyEntries = history.value
    // The model's general working flag serves as the history loading indicator, so any running
    // library action also shows history as busy.
    val isHistoryLoading = working.value
    // Going by the lookup-home path, history opens with manage mode off, and it changes only
    // through onManage.
    val isManaging = managingHistory.value
    // Manage mode is passed down as a value and written back through onManage, so
    // HistoryPage never holds the state object itself.
    HistoryPage(
        modifier = modifier,
        history = historyEntries,
        working = isHistoryLoading,
        managing = isManaging,
        onManage = { value -> managingHistory.value = value },
        onBack = GoBackFromPage(
            backStack, page, managingLibrary, historyOpen, managingHistory, navigationForward,
            composerAtTop, recentExpanded, appearance, model, lookupScroll, openAi, query, context, lookup,
            resultOpen, checkSpelling, spelling, scrollStart, lookupVisit, contextVersion, confirmExit,
        ),
        onOpen = LookupAgainReference(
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
  innerPadding: PaddingValues,
  model: LexiModel,
  recentExpandedState: MutableState<Boolean>,
  composerAtTopState: MutableState<Boolean>,
  queryState: MutableState<String>,
  contextState: MutableState<String>,
  pageState: MutableState<Page>,
  historyOpenState: MutableState<Boolean>,
  openAiState: MutableState<Boolean>,
  lookupStatusState: State<LookupState>,
  scrollState: ScrollState,
  resultVisibleState: MutableState<Boolean>,
  checkSpellingState: MutableState<Boolean>,
  spellingState: State<SearchSpelling?>,
  locationHistory: SnapshotStateList<AppLocation>,
  lookupSerialState: MutableIntState,
  resultGenerationState: MutableIntState,
  resultRequestState: MutableIntState,
  photoSheetOpenState: MutableState<Boolean>,
  appearance: Appearance,
  managingHistoryState: MutableState<Boolean>,
  currentContent: PageContent,
  librarySelectionState: MutableState<Boolean>,
  historyState: State<List<HistoryEntry>>,
  suggestionsState: State<List<SearchSuggestion>>,
  forwardState: MutableState<Boolean>,
  savedCardsState: State<List<SavedCard>>,
  workingState: State<Boolean>,
  reviewSessionState: State<ReviewSession>
) {
    // Only content.page selects the screen. Review and library also compare content with
    // currentContent to tell whether they are the page in front.
    when (content.page) {
        Page.LOOKUP -> {
            // Only the lookup page consumes the inner padding as window insets, so nested content
            // does not apply those insets a second time.
            LookupHome(
                modifier.consumeWindowInsets(innerPadding),
                queryState.value,
                contextState.value,
                lookupSerialState.intValue,
                historyState.value,
                composerAtTopState.value,
                recentExpandedState.value,
                suggestionsState.value,
                SuggestReference(model),
                {
                    // Moving the composer to the top also collapses the recent lookups.
                    recentExpandedState.value = false
                    composerAtTopState.value = true
                },
                { expanded ->
                    recentExpandedState.value = expanded
                    // One change sets both flags, so collapsing the recent lookups also moves the
                    // composer back from the top.
                    composerAtTopState.value = expanded
                },
                { queryState.value = it },
                { contextState.value = it },
                { suggestion ->
                    val input = LookupInput(
                        suggestion?.text ?: queryState.value,
                        contextState.value
                    ).normalized()
                    // Save the current location with its search cleared before opening the result.
                    rememberLocation(
                        locationHistory, scrollState, pageState, historyOpenState, openAiState,
                        queryState, contextState, lookupStatusState, resultVisibleState,
                        checkSpellingState, spellingState,
                        snapshotLocation(
                            scrollState, pageState, historyOpenState, openAiState, queryState,
                            contextState, lookupStatusState, resultVisibleState, checkSpellingState,
                            spellingState
                        ).copy(query = "", context = "", lookup = LookupState.Idle)
                    )
                    // The serial is bumped after the location snapshot is pushed, so the saved
                    // entry holds the old state. LookupHome receives the serial as an argument.
                    lookupSerialState.intValue = lookupSerialState.intValue + 1
                    // The last argument is true only when the typed query was submitted rather
                    // than a picked suggestion. A suggestion's text replaces the query, but the
                    // context always comes from state.
                    openResult(
                        pageState, forwardState, queryState, contextState, historyOpenState,
                        resultVisibleState, checkSpellingState, resultGenerationState, resultRequestState,
                        model, input, suggestion == null
                    )
                },
                {
                    // Every handler that opens a surface sets the forward slide direction
                    // first.
                    forwardState.value = true
                    photoSheetOpenState.value = true
                },
                LookupAgainReference(
                    locationHistory, scrollState, pageState, historyOpenState, openAiState,
                    queryState, contextState, lookupStatusState, resultVisibleState,
                    checkSpellingState, spellingState, appearance, model, forwardState,
                    composerAtTopState, recentExpandedState, resultGenerationState, resultRequestState
                ),
                {
                    // History's manage mode is cleared in the same handler, so history always
                    // opens as a plain list by this path.
                    forwardState.value = true
                    managingHistoryState.value = false
                    historyOpenState.value = true
                }
            )
        }

        // The last argument is true only for the page in front, so a review page sliding out
        // during the transition receives false.
        Page.REVIEW -> {
            ReviewPage(
                modifier,
                savedCardsState.value,
                workingState.value,
                reviewSessionState.value,
                SyncReviewSessionReference(model),
                FocusReviewCardReference(model),
                RateReference(model),
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, historyOpenState, openAiState,
                        queryState, contextState, lookupStatusState, resultVisibleState,
                        checkSpellingState, spellingState, model, forwardState,
                        resultGenerationState, resultRequestState, card
                    )
                },
                content == currentContent
            )
        }

        // Selection mode lives in librarySelectionState and is written back through the lambda, so
        // it outlives recompositions of this page.
        Page.LIBRARY -> {
            LibraryPage(
                modifier,
                savedCardsState.value,
                workingState.value,
                librarySelectionState.value,
                content == currentContent,
                { librarySelectionState.value = it },
                SetPausedReference(model),
                DeleteCardsReference(model),
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, historyOpenState, openAiState,
                        queryState, contextState, lookupStatusState, resultVisibleState,
                        checkSpellingState, spellingState, model, forwardState,
                        resultGenerationState, resultRequestState, card
                    )
                },
                {
                    // The location is saved before closeResult clears the query and context.
                    // Unlike the lookup path, this keeps the current search in the saved entry.
                    rememberLocation(
                        locationHistory, scrollState, pageState, historyOpenState, openAiState,
                        queryState, contextState, lookupStatusState, resultVisibleState,
                        checkSpellingState, spellingState
                    )
                    // closeResult receives the serial, the composer flags and both result counters
                    // along with the query fields, so it can reset them together with the result.
                    closeResult(
                        forwardState, resultVisibleState, checkSpellingState, queryState,
                        contextState, lookupSerialState, composerAtTopState, recentExpandedState,
                        resultGenerationState, resultRequestState, model
                    )
                    // Switching to the lookup page comes last, so the page is changed only after
                    // the result state has been closed.
                    Page.LOOKUP.navigateTo(pageState, forwardState)
                }
            )
        }

        Page.SETTINGS -> {
            // Settings reads only the openAi flag and gets the model directly, with no
            // navigation callbacks.
            SettingsPage(
                modifier,
                model,
                openAiState.value
            )
        }
    }
}

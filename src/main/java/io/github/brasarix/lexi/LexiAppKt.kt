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
    pageTitle: MutableState<Boolean>,
    sourceLanguage: MutableState<Page>,
    targetLanguage: MutableState<Boolean>,
    wordClass: MutableState<Boolean>,
    queryText: MutableState<String>,
    queryContext: MutableState<String>,
    lookupState: State<LookupState>,
    scrollState: ScrollState,
    resultsVisible: MutableState<Boolean>,
    loadingFlag: MutableState<Boolean>,
    spellingState: State<SearchSpelling?>,
    savedCards: SnapshotStateList<AppLocation>,
    lookupCount: MutableIntState,
    lookupScrollIndex: MutableIntState,
    lookupScrollOffset: MutableIntState,
    lookupVisible: MutableState<Boolean>,
    historyFilter: MutableState<Boolean>,
    historyQuery: MutableState<Boolean>,
    historyLimit: MutableState<Boolean>,
    savedOnly: MutableState<Boolean>,
    savedCardsState: State<List<SavedCard>>,
    spellingVisible: State<Boolean>,
    historyItems: State<List<HistoryEntry>>,
    pageItems: State<List<SearchSuggestion>>,
    pageDetail: State<ReviewSession>,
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
            val keepPhotoLookup = photoPending.value
            val photoIsLoading = keepPhotoLookup && lookupState.value is LookupState.Loading
            val photoIsReady = keepPhotoLookup && lookupState.value is LookupState.Ready
            val pendingPhotoError = (lookupState.value as? LookupState.Failed)
                ?.takeIf { keepPhotoLookup }
            // This drops the pending request and hides both the lookup and the sheet, so a later
            // lookup result is no longer tied to the photo.
            val closePhotoLookup = {
                clearPhotoRequest(model, photoPending)
                lookupVisible.value = false
                photoSheetOpen.value = false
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
                            savedCards,
                            scrollState,
                            sourceLanguage,
                            targetLanguage,
                            wordClass,
                            queryText,
                            queryContext,
                            lookupState,
                            resultsVisible,
                            loadingFlag,
                            spellingState,
                            origin
                        )
                    }
                (lookupState.value as? LookupState.Ready)
                    ?.result
                    ?.input
                    ?.let { input ->
                        queryText.value = input.text
                        // When the lookup is not Ready, the query fields keep their current text
                        // and context, but the results are still shown.
                        queryContext.value = input.context
                    }
                lookupCount.intValue = lookupCount.intValue + 1
                resultsVisible.value = true
                loadingFlag.value = false
                photoPending.value = false
                model.photoOrigin = null
                lookupVisible.value = true
                resetLookupScroll(lookupScrollIndex, lookupScrollOffset)
                photoSheetOpen.value = false
            }
            val lookupPhotoForm = ClearPhotoRequestReference(model, photoPending)
            // When no photo origin is recorded, the current location is used as the place to come
            // back to from settings.
            val openPhotoSettings = {
                val origin = model.photoOrigin ?: snapshotLocation(
                    scrollState,
                    sourceLanguage,
                    targetLanguage,
                    wordClass,
                    queryText,
                    queryContext,
                    lookupState,
                    resultsVisible,
                    loadingFlag,
                    spellingState
                )
                clearPhotoRequest(model, photoPending)
                photoSheetOpen.value = false
                openAiSettings(
                    savedCards,
                    sourceLanguage,
                    targetLanguage,
                    wordClass,
                    lookupVisible,
                    queryText,
                    queryContext,
                    resultsVisible,
                    loadingFlag,
                    lookupState,
                    spellingState,
                    scrollState,
                    origin
                )
            }
            // Each change of the photo query context starts a new photo lookup with the current
            // languages, word class and query fields.
            val updatePhotoQuery = { image: String ->
                searchPhotoImage(
                    model,
                    photoPending,
                    scrollState,
                    sourceLanguage,
                    targetLanguage,
                    wordClass,
                    queryText,
                    queryContext,
                    lookupState,
                    resultsVisible,
                    loadingFlag,
                    spellingState,
                    image
                )
            }
            PhotoLookup(
                active = photoSheetOpen.value,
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
            val resultScrollState = remember { scrollState }
            // Both copies start from the values seen on first composition and change only through
            // the SideEffect below.
            val rememberLookupState = remember { mutableStateOf(lookupState.value) }
            val rememberSpellingState = remember { mutableStateOf(spellingState.value) }
            val homePageShown = shown == homePage
            if (homePageShown) {
                // Keeps the last live result so that a page left behind shows what it showed before.
                SideEffect {
                    // SideEffect runs after a composition is applied, so these copies trail the
                    // live values by one composition. The home page reads the live values
                    // directly, so the lag is not seen there.
                    rememberLookupState.value = lookupState.value
                    rememberSpellingState.value = spellingState.value
                }
            }
            // A page that is no longer the home page, for example while it animates out, keeps
            // showing its frozen result instead of the live lookup.
            val pageLookupState = if (homePageShown) lookupState.value else rememberLookupState.value
            Column(
                modifier = fillWidth
                    .fillMaxHeight()
                    .padding(horizontal = 18.dp, vertical = 0.dp)
            ) {
                val openHistoryPage = {
                    openHistory(lookupVisible, pageTitle, targetLanguage)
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
                    val spellingNotice = if (homePageShown) spellingState.value else rememberSpellingState.value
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
                                        savedCards,
                                        scrollState,
                                        sourceLanguage,
                                        targetLanguage,
                                        wordClass,
                                        queryText,
                                        queryContext,
                                        lookupState,
                                        resultsVisible,
                                        loadingFlag,
                                        spellingState,
                                        appearance,
                                        model,
                                        lookupVisible,
                                        historyFilter,
                                        historyQuery,
                                        lookupScrollIndex,
                                        lookupScrollOffset,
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
                        savedCards = savedCardsState.value,
                        readOnly = spellingVisible.value || !homePageShown,
                        onSave = SaveLookupResult(model),
                        onRemove = RemoveSavedLookupResult(model),
                        onOpenSettings = {
                            if (homePageShown) {
                                openAiSettings(
                                    savedCards,
                                    sourceLanguage,
                                    targetLanguage,
                                    wordClass,
                                    lookupVisible,
                                    queryText,
                                    queryContext,
                                    resultsVisible,
                                    loadingFlag,
                                    lookupState,
                                    spellingState,
                                    scrollState,
                                )
                            }
                        },
                        onLookup = { input ->
                            if (homePageShown) {
                                lookupAgain(
                                    savedCards,
                                    scrollState,
                                    sourceLanguage,
                                    targetLanguage,
                                    wordClass,
                                    queryText,
                                    queryContext,
                                    lookupState,
                                    resultsVisible,
                                    loadingFlag,
                                    spellingState,
                                    appearance,
                                    model,
                                    lookupVisible,
                                    historyFilter,
                                    historyQuery,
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
                                model.runLookup(queryText, queryContext, loadingFlag)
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
            saveableStateHolder.SaveableStateProvider("History") {
                LexiAppHistoryContent(
                    modifier = fillWidth,
                    managingHistory = pageTitle,
                    page = sourceLanguage,
                    managingLibrary = savedOnly,
                    historyOpen = targetLanguage,
                    composerAtTop = historyFilter,
                    recentExpanded = historyQuery,
                    backStack = savedCards,
                    openAi = wordClass,
                    query = queryText,
                    context = queryContext,
                    lookup = lookupState,
                    lookupScroll = scrollState,
                    resultOpen = resultsVisible,
                    checkSpelling = loadingFlag,
                    spelling = spellingState,
                    appearance = appearance,
                    scrollStart = lookupScrollIndex,
                    lookupVisit = lookupScrollOffset,
                    model = model,
                    contextVersion = lookupCount,
                    confirmExit = historyLimit,
                    history = historyItems,
                    working = spellingVisible,
                    navigationForward = lookupVisible
                )
            }
        }
        else -> {
            // Saved state is keyed by page name, so pages with the same name share their saved UI
            // state.
            saveableStateHolder.SaveableStateProvider(shown.page.name) {
                LexiAppPage(
                    shown, fillWidth, contentPadding, model, historyQuery, historyFilter, queryText, queryContext, sourceLanguage,
                    targetLanguage, wordClass, lookupState, scrollState, resultsVisible, loadingFlag, spellingState, savedCards,
                    lookupCount, lookupScrollIndex, lookupScrollOffset, photoSheetOpen, appearance, pageTitle, homePage,
                    savedOnly, historyItems, pageItems, lookupVisible, savedCardsState, spellingVisible, pageDetail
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
    latitude: MutableState<Page>,
    longitude: MutableState<Boolean>,
    accuracy: MutableState<Boolean>,
    altitude: MutableState<String>,
    searchWord: MutableState<String>,
    cameraState: State<LookupState>,
    zoomState: MutableState<Boolean>,
    offsetState: MutableState<Boolean>,
    locationState: State<SearchSpelling?>,
    image: String,
) {
    // Remember where the photo search started only for the first pending image search.
    if (!imagePending.value) {
        // Capture the current location now, before the search runs, so the start of the photo
        // search can be recorded.
        model.photoOrigin = (
            snapshotLocation(
                scrollState,
                latitude,
                longitude,
                accuracy,
                altitude,
                searchWord,
                cameraState,
                zoomState,
                offsetState,
                locationState,
            )
        )
    }
    // Raise the flag only after the origin check above, so that check sees whether a search was
    // already pending; a later call while still pending keeps the first origin.
    imagePending.value = true
    // The search word is read at call time, so the query uses whatever the field holds when the
    // image is submitted.
    model.searchImage(image, searchWord.value)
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
  innerPadding: PaddingValues,
  model: LexiModel,
  searchFocusRequestState: MutableState<Boolean>,
  searchActiveState: MutableState<Boolean>,
  queryState: MutableState<String>,
  targetWordState: MutableState<String>,
  pageState: MutableState<Page>,
  sheetOpenState: MutableState<Boolean>,
  settingsExpandedState: MutableState<Boolean>,
  lookupStatusState: State<LookupState>,
  scrollState: ScrollState,
  resultVisibleState: MutableState<Boolean>,
  restoredSearchState: MutableState<Boolean>,
  detailState: State<SearchSpelling?>,
  locationHistory: SnapshotStateList<AppLocation>,
  lookupSerialState: MutableIntState,
  resultGenerationState: MutableIntState,
  resultRequestState: MutableIntState,
  drawerOpenState: MutableState<Boolean>,
  appearance: Appearance,
  historySheetState: MutableState<Boolean>,
  currentContent: PageContent,
  librarySelectionState: MutableState<Boolean>,
  historyState: State<List<HistoryEntry>>,
  suggestionsState: State<List<SearchSuggestion>>,
  interactedState: MutableState<Boolean>,
  savedCardsState: State<List<SavedCard>>,
  cardsLoadedState: State<Boolean>,
  reviewSessionState: State<ReviewSession>
) {
    // Only the lookup page consumes the window insets of innerPadding. The other pages take the
    // modifier unchanged.
    when (content.page) {
        Page.LOOKUP -> {
            LookupHome(
                modifier.consumeWindowInsets(innerPadding),
                queryState.value,
                targetWordState.value,
                lookupSerialState.intValue,
                historyState.value,
                searchActiveState.value,
                searchFocusRequestState.value,
                suggestionsState.value,
                SuggestReference(model),
                {
                    // Clears the one-shot focus request once search is active, so the request is
                    // not replayed on the next recomposition.
                    searchFocusRequestState.value = false
                    searchActiveState.value = true
                },
                { focused ->
                    searchFocusRequestState.value = focused
                    // One focus change sets both flags, so losing focus also ends the active
                    // search.
                    searchActiveState.value = focused
                },
                { queryState.value = it },
                { targetWordState.value = it },
                { suggestion ->
                    val input = LookupInput(
                        suggestion?.text ?: queryState.value,
                        targetWordState.value
                    ).normalized()
                    // Save the current location with its search cleared before opening the result.
                    rememberLocation(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState,
                        snapshotLocation(
                            scrollState, pageState, sheetOpenState, settingsExpandedState, queryState,
                            targetWordState, lookupStatusState, resultVisibleState, restoredSearchState,
                            detailState
                        ).copy(query = "", context = "", lookup = LookupState.Idle)
                    )
                    // Bumped once per submitted lookup. This happens after the cleared location is
                    // saved and before the result opens, so the saved entry never holds the new
                    // serial.
                    lookupSerialState.intValue = lookupSerialState.intValue + 1
                    // The last argument is true only when the typed query was submitted rather
                    // than a picked suggestion. A suggestion's text replaces the query, but the
                    // target word always comes from state.
                    openResult(
                        pageState, interactedState, queryState, targetWordState, sheetOpenState,
                        resultVisibleState, restoredSearchState, resultGenerationState, resultRequestState,
                        model, input, suggestion == null
                    )
                },
                {
                    // Every handler that opens a surface marks the user as having interacted
                    // first.
                    interactedState.value = true
                    drawerOpenState.value = true
                },
                LookupAgainReference1(
                    locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                    queryState, targetWordState, lookupStatusState, resultVisibleState,
                    restoredSearchState, detailState, appearance, model, interactedState,
                    searchActiveState, searchFocusRequestState, resultGenerationState, resultRequestState
                ),
                {
                    // The history sheet flag is cleared in the same handler, so it and the other
                    // sheet are never both flagged open by this path.
                    interactedState.value = true
                    historySheetState.value = false
                    sheetOpenState.value = true
                }
            )
        }

        Page.REVIEW -> {
            // The last argument is true only for the page currently shown. This page may be drawn
            // for content that is not current.
            ReviewPage(
                modifier,
                savedCardsState.value,
                cardsLoadedState.value,
                reviewSessionState.value,
                SyncReviewSessionReference(model),
                FocusReviewCardReference(model),
                RateReference(model),
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState, model, interactedState,
                        resultGenerationState, resultRequestState, card
                    )
                },
                content == currentContent
            )
        }

        Page.LIBRARY -> {
            LibraryPage(
                modifier,
                savedCardsState.value,
                cardsLoadedState.value,
                librarySelectionState.value,
                content == currentContent,
                { librarySelectionState.value = it },
                SetPausedReference(model),
                DeleteCardsReference(model),
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState, model, interactedState,
                        resultGenerationState, resultRequestState, card
                    )
                },
                {
                    // The location is saved before closeResult clears the query and target word.
                    // Unlike the lookup path, this keeps the current search in the saved entry.
                    rememberLocation(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState
                    )
                    // The result is closed and the search state reset before navigating, so Lookup
                    // opens without a stale result.
                    closeResult(
                        interactedState, resultVisibleState, restoredSearchState, queryState,
                        targetWordState, lookupSerialState, searchActiveState, searchFocusRequestState,
                        resultGenerationState, resultRequestState, model
                    )
                    Page.LOOKUP.navigateTo(pageState, interactedState)
                }
            )
        }

        Page.SETTINGS -> {
            // Settings reads only the expansion flag and gets the model directly, with no
            // navigation callbacks.
            SettingsPage(
                modifier,
                model,
                settingsExpandedState.value
            )
        }
    }
}

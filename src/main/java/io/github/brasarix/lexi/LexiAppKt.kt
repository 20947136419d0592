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

// Content of one page in the animated page switch: the photo lookup, a lookup result,
// the history or another page.
@Composable
private fun AnimatedContentScope.LexiAppShownContent(
    shown: PageContent,
    homePage: PageContent,
    saveableStateHolder: SaveableStateHolder,
    model: LexiModel,
    contentPadding: PaddingValues,
    photoPending: MutableState<Boolean>,
    photoSheetOpen: MutableState<Boolean>,
    appearance: Appearance,
    pageTitle: MutableState<String>,
    sourceLanguage: MutableState<String>,
    targetLanguage: MutableState<String>,
    wordClass: MutableState<String>,
    queryText: MutableState<String>,
    queryContext: MutableState<String>,
    lookupState: State<LookupState>,
    scrollState: ScrollState,
    resultsVisible: MutableState<Boolean>,
    loadingFlag: MutableState<Boolean>,
    spellingState: State<SearchSpelling?>,
    savedCards: SnapshotStateList<SavedCard>,
    lookupCount: MutableIntState,
    lookupScrollIndex: MutableIntState,
    lookupScrollOffset: MutableIntState,
    lookupVisible: MutableState<Boolean>,
    historyFilter: MutableState<String>,
    historyQuery: MutableState<String>,
    historyLimit: MutableState<Int>,
    savedOnly: MutableState<Boolean>,
    savedCardsState: State<List<SavedCard>>,
    spellingVisible: State<Boolean>,
    historyItems: State<Boolean>,
    pageItems: State<Boolean>,
    pageDetail: State<Boolean>,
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
            val lookupPhotoForm = { startPhotoLookup(model, photoPending) }
            // When no photo origin is recorded, the current location is used as the place to come
            // back to from settings.
            val openPhotoSettings = {
                val origin = model.photoOrigin ?: location(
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
                    savedCards,
                    lookupVisible,
                    origin
                )
            }
            // Each change of the photo query context starts a new photo lookup with the current
            // languages, word class and query fields.
            val updatePhotoQuery = { context: String ->
                lookupPhotoQuery(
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
                    context
                )
            }
            PhotoLookup(
                visible = photoSheetOpen.value,
                isLoading = photoIsLoading,
                isReady = photoIsReady,
                error = pendingPhotoError,
                onDismiss = closePhotoLookup,
                onApply = applyPhotoLookup,
                onLookup = lookupPhotoForm,
                onOpenSettings = openPhotoSettings,
                onQueryChange = updatePhotoQuery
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
                    openHistory(
                        savedCards,
                        sourceLanguage,
                        savedOnly,
                        targetLanguage,
                        pageTitle,
                        lookupVisible,
                        historyFilter,
                        historyQuery,
                        appearance,
                        model,
                        scrollState,
                        wordClass,
                        queryText,
                        queryContext,
                        lookupState,
                        resultsVisible,
                        loadingFlag,
                        spellingState,
                        lookupScrollIndex,
                        lookupScrollOffset,
                        lookupCount,
                        historyLimit
                    )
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
                            spelling = spellingNotice,
                            isLookupBusy = pageLookupState == LookupState.Loading,
                            onSelect = { input ->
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
                        onForgetCard = model::forgetCard,
                        onRemoveHistory = model::removeHistory,
                        onOpenSettings = {
                            if (homePageShown) {
                                openAiSettings(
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
                                    savedCards,
                                    lookupVisible
                                )
                            }
                        },
                        onSelectSuggestion = { input ->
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
                                // The retry reads the current queryText and queryContext, not any
                                // value copied into this page.
                                runLookup(model, loadingFlag, queryText, queryContext)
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
                    pageTitle = pageTitle,
                    sourceLanguage = sourceLanguage,
                    savedOnly = savedOnly,
                    targetLanguage = targetLanguage,
                    historyFilter = historyFilter,
                    historyQuery = historyQuery,
                    savedCards = savedCards,
                    wordClass = wordClass,
                    queryText = queryText,
                    queryContext = queryContext,
                    lookupState = lookupState,
                    scrollState = scrollState,
                    resultsVisible = resultsVisible,
                    loadingFlag = loadingFlag,
                    spellingState = spellingState,
                    appearance = appearance,
                    lookupScrollIndex = lookupScrollIndex,
                    lookupScrollOffset = lookupScrollOffset,
                    model = model,
                    lookupCount = lookupCount,
                    historyLimit = historyLimit,
                    historyItems = historyItems,
                    spellingVisible = spellingVisible,
                    lookupVisible = lookupVisible
                )
            }
        }
        else -> {
            // Saved state is keyed by page name, so pages with the same name share their saved UI
            // state.
            saveableStateHolder.SaveableStateProvider(shown.page.name) {
                LexiAppPageContent(
                    modifier = fillWidth,
                    contentPadding = contentPadding,
                    page = shown,
                    model = model,
                    historyQuery = historyQuery,
                    historyFilter = historyFilter,
                    queryText = queryText,
                    queryContext = queryContext,
                    sourceLanguage = sourceLanguage,
                    targetLanguage = targetLanguage,
                    wordClass = wordClass,
                    lookupState = lookupState,
                    scrollState = scrollState,
                    resultsVisible = resultsVisible,
                    loadingFlag = loadingFlag,
                    spellingState = spellingState,
                    savedCards = savedCards,
                    lookupCount = lookupCount,
                    lookupScrollIndex = lookupScrollIndex,
                    lookupScrollOffset = lookupScrollOffset,
                    photoSheetOpen = photoSheetOpen,
                    appearance = appearance,
                    pageTitle = pageTitle,
                    homePage = homePage,
                    savedOnly = savedOnly,
                    historyItems = historyItems,
                    pageItems = pageItems,
                    lookupVisible = lookupVisible,
                    savedCardsState = savedCardsState,
                    spellingVisible = spellingVisible,
                    pageDetail = pageDetail
                )
            }
        }
    }
}

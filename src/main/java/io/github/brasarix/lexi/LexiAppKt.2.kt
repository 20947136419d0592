package io.github.brasarix.lexi

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

// This file holds part of the top-level functions in LexiApp.kt. It contains a photo-search
// handler, two state readers and the history page content with its callbacks. Members used here
// but declared in other parts:
//   private fun historyExpandedOf(state: MutableState<Boolean>): Boolean
//   private fun setHistoryExpanded(state: MutableState<Boolean>, value: Boolean)
//   private fun isImagePending(state: MutableState<Boolean>): Boolean
//   private fun setImagePending(state: MutableState<Boolean>, value: Boolean)
//   private fun searchWordOf(state: MutableState<String>): String
//   private fun photoLocationOf(scrollState: ScrollState, latitude: MutableState<*>, longitude: MutableState<*>, accuracy: MutableState<*>, altitude: MutableState<*>, searchWord: MutableState<*>, cameraState: State<*>, zoomState: MutableState<*>, offsetState: MutableState<*>, locationState: State<*>): String
//   private fun historyEntriesOf(state: State<List<HistoryEntry>>): List<HistoryEntry>
//   private fun isHistoryLoadingOf(state: State<Boolean>): Boolean
private fun searchPhotoImage(
    model: LexiModel,
    imagePending: MutableState<Boolean>,
    scrollState: ScrollState,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    accuracy: MutableState<Float?>,
    altitude: MutableState<Double?>,
    searchWord: MutableState<String>,
    cameraState: State<Boolean>,
    zoomState: MutableState<Float>,
    offsetState: MutableState<Offset>,
    locationState: State<Boolean>,
    image: String,
) {
    // Remember where the photo search started only for the first pending image search.
    if (!isImagePending(imagePending)) {
        // Capture scroll, location, camera, zoom and offset state now, before the search runs, so
        // the start of the photo search can be recorded.
        model.setPhotoOrigin(
            photoLocationOf(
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
            ),
        )
    }
    // Raise the flag only after the origin check above, so that check sees whether a search was
    // already pending; a later call while still pending keeps the first origin.
    setImagePending(imagePending, true)
    // The search word is read at call time, so the query uses whatever the field holds when the
    // image is submitted.
    model.searchImage(image, searchWordOf(searchWord))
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
private fun historyPageContent(
    modifier: Modifier,
    isHistoryExpanded: MutableState<Boolean>,
    historyFilter: MutableState<String>,
    historyQuery: MutableState<String>,
    historyLimit: MutableState<Int>,
    pendingDelete: MutableState<HistoryEntry?>,
    pendingClear: MutableState<Boolean>,
    historyWords: SnapshotStateList<String>,
    selectedEntry: MutableState<HistoryEntry?>,
    showDetails: MutableState<Boolean>,
    expandedEntry: MutableState<Int>,
    sortMode: MutableState<String>,
    historyScroll: ScrollState,
    highlighted: MutableState<String>,
    lastQuery: MutableState<String>,
    isSyncing: State<Boolean>,
    appearance: Appearance,
    pageIndex: MutableIntState,
    pageCount: MutableIntState,
    model: LexiModel,
    selectedIndex: MutableIntState,
    scrollToTop: MutableState<Boolean>,
    historyState: State<List<HistoryEntry>>,
    loadingState: State<Boolean>,
    confirmState: MutableState<LexiConfirm?>,
) {
    // Read the history list, loading flag and expanded flag into locals here, so HistoryPage gets
    // plain values and changes to these states recompose this function.
    val historyEntries = historyEntriesOf(historyState)
    val isHistoryLoading = isHistoryLoadingOf(loadingState)
    val isExpanded = historyExpandedOf(isHistoryExpanded)
    // Expansion is passed down as a value and written back through onExpandedChange, so
    // HistoryPage never holds the state object itself.
    HistoryPage(
        modifier = modifier,
        historyEntries = historyEntries,
        isHistoryLoading = isHistoryLoading,
        isExpanded = isExpanded,
        onExpandedChange = { value -> setHistoryExpanded(isHistoryExpanded, value) },
        onRetry = historyRetry(
            historyWords,
            historyFilter,
            historyQuery,
            historyLimit,
            isHistoryExpanded,
            confirmState,
            pendingDelete,
            pendingClear,
            appearance,
            model,
            historyScroll,
            selectedEntry,
            showDetails,
            expandedEntry,
            sortMode,
            highlighted,
            lastQuery,
            isSyncing,
            pageIndex,
            pageCount,
            selectedIndex,
            scrollToTop,
        ),
        onSearchWord = historySelect(
            historyWords,
            historyScroll,
            historyFilter,
            historyLimit,
            selectedEntry,
            showDetails,
            expandedEntry,
            sortMode,
            highlighted,
            lastQuery,
            isSyncing,
            appearance,
            model,
            confirmState,
            pendingDelete,
            pendingClear,
            pageIndex,
            pageCount,
        ),
        onDelete = historyDelete(model),
        onClear = historyClear(model),
    )
}

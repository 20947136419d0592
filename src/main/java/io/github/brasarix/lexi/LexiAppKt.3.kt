package io.github.brasarix.lexi

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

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
  detailState: State<*>,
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
                model::loadSuggestions,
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
                        location(
                            scrollState, pageState, sheetOpenState, settingsExpandedState, queryState,
                            targetWordState, lookupStatusState, resultVisibleState, restoredSearchState,
                            detailState
                        ).copy(query = "", targetWord = "", lookupState = LookupState.Idle)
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
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState, appearance, model, interactedState,
                        searchActiveState, searchFocusRequestState, resultGenerationState,
                        resultRequestState, card
                    )
                },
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
                model::startReview,
                model::flipReviewCard,
                model::gradeReviewCard,
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState, appearance, model, interactedState,
                        searchActiveState, searchFocusRequestState, resultGenerationState,
                        resultRequestState, card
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
                model::moveCard,
                model::deleteCard,
                { card ->
                    openSavedCard(
                        locationHistory, scrollState, pageState, sheetOpenState, settingsExpandedState,
                        queryState, targetWordState, lookupStatusState, resultVisibleState,
                        restoredSearchState, detailState, appearance, model, interactedState,
                        searchActiveState, searchFocusRequestState, resultGenerationState,
                        resultRequestState, card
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
                        model, interactedState, resultVisibleState, restoredSearchState, queryState,
                        targetWordState, lookupSerialState, resultGenerationState, resultRequestState,
                        searchActiveState, searchFocusRequestState
                    )
                    navigateTo(pageState, interactedState, Page.LOOKUP)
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

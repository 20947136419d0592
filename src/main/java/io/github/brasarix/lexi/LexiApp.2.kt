package io.github.brasarix.lexi

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Captures the current values of every navigable state. Equal snapshots are treated as the same
 * location.
 */
private fun snapshotLocation(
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
private fun LexiModel.runLookup(
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    checkSpellingState: MutableState<Boolean>,
) {
    // With spell checking on, the search goes through searchFromHome with the query and context
    // bundled as a LookupInput. Otherwise it searches the raw strings directly.
    if (checkSpellingState.value) {
        searchFromHome(LookupInput(queryState.value, contextState.value))
    } else {
        search(queryState.value, contextState.value)
    }
}
private fun rememberLocation(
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
    // Pushing the same location twice in a row is skipped, so one back press never restores an
    // identical screen.
    if (locations.lastOrNull() == location) return
    // The history keeps at most 20 locations. When full, the oldest one is dropped before the new
    // one is added.
    if (locations.size >= 20) locations.removeAt(0)
    locations += location
}
private fun resetLookupScroll(
    scrollState: MutableIntState,
    resetKeyState: MutableIntState,
    position: Int = 0,
) {
    scrollState.intValue = position
    // The key changes on every call, so anything keyed on it sees a reset even when the position
    // is already equal.
    resetKeyState.intValue++
}
private fun centerLookupHome(
    lookupCenteredState: MutableState<Boolean>,
    homeCenteredState: MutableState<Boolean>,
) {
    lookupCenteredState.value = false
    homeCenteredState.value = false
}
private fun closeHistory(
    forwardState: MutableState<Boolean>,
    historyOpenState: MutableState<Boolean>,
    aiSheetOpenState: MutableState<Boolean>,
    lookupCenteredState: MutableState<Boolean>,
    homeCenteredState: MutableState<Boolean>,
) {
    forwardState.value = false
    historyOpenState.value = false
    aiSheetOpenState.value = false
    centerLookupHome(lookupCenteredState, homeCenteredState)
}
private fun Page.navigateTo(
    pageState: MutableState<Page>,
    forwardState: MutableState<Boolean>,
    backward: Boolean = false,
    silent: Boolean = false,
) {
    // When going backward, the transition counts as forward only if the target page comes later in
    // Page order than the current one. Otherwise it is forward unless silent.
    forwardState.value = if (backward) ordinal > pageState.value.ordinal else !silent
    pageState.value = this
}
private fun AppLocation.restore(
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
    lookupCenteredState: MutableState<Boolean>,
    homeCenteredState: MutableState<Boolean>,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    scroll: ScrollState,
    model: LexiModel,
    appearance: Appearance,
) {
    // Taken before any state changes, so the lookup and scroll comparison below is against what
    // was on screen. A REVIEW location reopens as LOOKUP while review is turned off in the
    // appearance settings.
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
    historyOpenState.value = historyOpen
    openAiState.value = openAi
    queryState.value = query
    contextState.value = context
    resultOpenState.value = resultOpen
    checkSpellingState.value = checkSpelling
    // The home is re-centered only when the restored screen is plain LOOKUP with neither history
    // nor a result open.
    if (pageState.value == Page.LOOKUP && !historyOpenState.value && !resultOpenState.value) centerLookupHome(lookupCenteredState, homeCenteredState)
    // The result scroll is only reset when the restored lookup or scroll position differs.
    if (current.lookup != lookup || current.scroll != this.scroll) resetLookupScroll(lookupScrollState, lookupResetKeyState, this.scroll)
    // The lookup is restored after the scroll reset, so the restored content appears at the
    // restored position.
    model.restoreLookup(lookup, spelling)
    // A restored search that was still loading is run again.
    if (resultOpen && lookup == LookupState.Loading && query.isNotBlank()) model.runLookup(queryState, contextState, checkSpellingState)
}
private fun closeResult(
    forwardState: MutableState<Boolean>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    resultKeyState: MutableIntState,
    lookupCenteredState: MutableState<Boolean>,
    homeCenteredState: MutableState<Boolean>,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    model: LexiModel,
) {
    forwardState.value = false
    resultOpenState.value = false
    checkSpellingState.value = false
    queryState.value = ""
    contextState.value = ""
    // Bumping the key lets the result screen start fresh on the next open, even for the same
    // query.
    resultKeyState.intValue++
    // 重置结果页的滚动位置并释放原结果
    resetLookupScroll(lookupScrollState, lookupResetKeyState)
    model.clearLookup()
    centerLookupHome(lookupCenteredState, homeCenteredState)
}
private fun goBack(
    locations: SnapshotStateList<AppLocation>,
    pageState: MutableState<Page>,
    libraryDetailState: MutableState<Boolean>,
    historyOpenState: MutableState<Boolean>,
    aiSheetOpenState: MutableState<Boolean>,
    forwardState: MutableState<Boolean>,
    lookupCenteredState: MutableState<Boolean>,
    homeCenteredState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    resultKeyState: MutableIntState,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    openAiState: MutableState<Boolean>,
    exitRequestedState: MutableState<Boolean>,
    lookupHolder: State<LookupState>,
    spellingHolder: State<SearchSpelling?>,
    scroll: ScrollState,
    model: LexiModel,
    appearance: Appearance,
) {
    // Back is handled in order of precedence: library detail, then the AI sheet, then history,
    // then the saved locations, then the lookup page itself. Only when none of these applies does
    // the app ask to exit.
    if (pageState.value == Page.LIBRARY && libraryDetailState.value) {
        libraryDetailState.value = false
        return
    }
    if (historyOpenState.value) {
        // 返回时先收起 AI 面板
        if (aiSheetOpenState.value) {
            aiSheetOpenState.value = false
            return
        }
        closeHistory(forwardState, historyOpenState, aiSheetOpenState, lookupCenteredState, homeCenteredState)
        return
    }
    // A saved location takes priority over the page-level fallbacks below.
    locations.removeLastOrNull()?.let {
        it.restore(
            pageState,
            forwardState,
            historyOpenState,
            openAiState,
            queryState,
            contextState,
            lookupHolder,
            resultOpenState,
            checkSpellingState,
            spellingHolder,
            lookupCenteredState,
            homeCenteredState,
            lookupScrollState,
            lookupResetKeyState,
            scroll,
            model,
            appearance,
        )
        return
    }
    // With no saved locations, any other page returns to LOOKUP and closes an open result in the
    // same step.
    if (pageState.value != Page.LOOKUP) {
        Page.LOOKUP.navigateTo(pageState, forwardState, silent = true)
        openAiState.value = false
        if (resultOpenState.value) {
            closeResult(
                forwardState,
                resultOpenState,
                checkSpellingState,
                queryState,
                contextState,
                resultKeyState,
                lookupCenteredState,
                homeCenteredState,
                lookupScrollState,
                lookupResetKeyState,
                model,
            )
            return
        }
        centerLookupHome(lookupCenteredState, homeCenteredState)
        return
    }
    if (resultOpenState.value) {
        closeResult(
            forwardState,
            resultOpenState,
            checkSpellingState,
            queryState,
            contextState,
            resultKeyState,
            lookupCenteredState,
            homeCenteredState,
            lookupScrollState,
            lookupResetKeyState,
            model,
        )
        return
    }
    if (lookupCenteredState.value) {
        centerLookupHome(lookupCenteredState, homeCenteredState)
        return
    }
    // Reached only on the bare lookup home, with nothing open and nothing saved.
    exitRequestedState.value = true
}
private fun openAiSettings(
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
    // The location default is evaluated at call time, before the body changes any state, so the
    // entry saved here is the screen shown before settings opened.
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
private fun openResult(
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
    // This is not silent, so opening a result always animates forward.
    Page.LOOKUP.navigateTo(pageState, forwardState)
    queryState.value = input.text
    contextState.value = input.context
    historyOpenState.value = false
    resultOpenState.value = true
    checkSpellingState.value = checkSpelling
    // The scroll is reset before the search starts, so new results never inherit the previous
    // offset.
    resetLookupScroll(lookupScrollState, lookupResetKeyState)
    model.runLookup(queryState, contextState, checkSpellingState)
}
private fun lookupAgain(
    locations: SnapshotStateList<AppLocation>,
    pageState: MutableState<Page>,
    historyOpenState: MutableState<Boolean>,
    openAiState: MutableState<Boolean>,
    queryState: MutableState<String>,
    contextState: MutableState<String>,
    resultOpenState: MutableState<Boolean>,
    checkSpellingState: MutableState<Boolean>,
    forwardState: MutableState<Boolean>,
    lookupCenteredState: MutableState<Boolean>,
    homeCenteredState: MutableState<Boolean>,
    lookupScrollState: MutableIntState,
    lookupResetKeyState: MutableIntState,
    input: LookupInput,
    lookupHolder: State<LookupState>,
    spellingHolder: State<SearchSpelling?>,
    scroll: ScrollState,
    model: LexiModel,
    appearance: Appearance,
) {
    // All matching and the new search use the normalized input, so variants of the same lookup
    // compare equal.
    val target = input.normalized()
    val current = snapshotLocation(scroll, pageState, historyOpenState, openAiState, queryState, contextState, lookupHolder, resultOpenState, checkSpellingState, spellingHolder)
    // Nothing to do when the current screen already shows this lookup.
    if (current.showsLookup(target)) return
    // Go back to an earlier location showing the same lookup instead of adding a new one.
    val existing = locations.popThrough { it.showsLookup(target) }
    if (existing != null) {
        existing.restore(pageState, forwardState, historyOpenState, openAiState, queryState, contextState, lookupHolder, resultOpenState, checkSpellingState, spellingHolder, lookupCenteredState, homeCenteredState, lookupScrollState, lookupResetKeyState, scroll, model, appearance)
        return
    }
    // This saves the snapshot taken before popThrough ran. Since no match was found, the stack was
    // left as it was and this records the screen being left.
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
        current,
    )
    openResult(pageState, forwardState, queryState, contextState, historyOpenState, resultOpenState, checkSpellingState, lookupScrollState, lookupResetKeyState, model, target)
}
private fun clearPhotoRequest(model: LexiModel, photoRequestedState: MutableState<Boolean>) {
    // The lookup is only rolled back when a photo request is pending. Without a saved origin it
    // falls back to Idle with no spelling.
    if (photoRequestedState.value) model.restoreLookup(
        model.photoOrigin?.lookup ?: LookupState.Idle,
        model.photoOrigin?.spelling,
    )
    photoRequestedState.value = false
    // The origin is cleared in every case, so a later call cannot restore a stale lookup.
    model.photoOrigin = null
}
/**
 * The bottom padding is raised only while the library detail is shown.
 */
@Composable
private fun LexiSnackbarHost(
    hostState: SnackbarHostState,
    pageState: MutableState<Page>,
    libraryDetailState: MutableState<Boolean>,
) = SnackbarHost(
    hostState = hostState,
    modifier = Modifier.padding(
        bottom = if (pageState.value == Page.LIBRARY && libraryDetailState.value) 78.dp else 0.dp,
    ),
)

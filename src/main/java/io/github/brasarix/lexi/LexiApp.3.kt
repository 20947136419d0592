package io.github.brasarix.lexi

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.LayoutDirection

@Composable
private fun AnimatedVisibilityScope.navigationOverlay(
    appearance: Appearance,
    history: SnapshotStateList<HistoryItem>,
    historyOpen: MutableState<Boolean>,
    showHistory: MutableState<Boolean>,
    hideResult: MutableState<Boolean>,
    showPageBeforeHistory: MutableState<Boolean>,
    searchActive: MutableState<Boolean>,
    resultVisible: MutableState<Boolean>,
    current: MutableState<PageRequest?>,
    reviewReveal: MutableState<Boolean>,
    flipped: MutableState<Boolean>,
    reviewIndex: MutableIntState,
    reviewCount: MutableIntState,
    resultPosition: MutableIntState,
    model: LexiModel,
    currentPage: MutableState<Page>,
    forward: MutableState<Boolean>
) {
    val page = currentPage.value
    val reviewEnabled = appearance.reviewEnabled
    // Keyed on the state holders, not their values, so the callback keeps its identity across
    // recompositions and reads every `.value` when it is invoked.
    val onSelect = remember(
        history,
        historyOpen,
        showHistory,
        hideResult,
        showPageBeforeHistory,
        searchActive,
        resultVisible,
        current,
        reviewReveal,
        flipped,
        reviewIndex,
        reviewCount,
        resultPosition,
        model,
        currentPage
    ) {
        // Selecting the lookup page always resets it; other pages navigate only when changed or when history is open.
        { value: Page ->
            when {
                value == Page.LOOKUP -> {
                    history.clear()
                    // History is closed before the result so that the history flags are already
                    // cleared when the result teardown runs.
                    closeHistory(
                        forward,
                        historyOpen,
                        showHistory,
                        hideResult,
                        showPageBeforeHistory
                    )
                    searchActive.value = false
                    // The result is torn down only when it is showing; otherwise the review and
                    // position counters are left as they are.
                    if (resultVisible.value) {
                        closeResult(
                            model,
                            forward,
                            resultVisible,
                            current,
                            reviewReveal,
                            flipped,
                            reviewIndex,
                            reviewCount,
                            resultPosition,
                            hideResult,
                            showPageBeforeHistory
                        )
                    }
                    navigateTo(currentPage, forward, Page.LOOKUP, true)
                }
                // Reselecting the current page while history is closed matches no branch and does
                // nothing.
                value != currentPage.value || historyOpen.value -> {
                    history.clear()
                    historyOpen.value = false
                    searchActive.value = false
                    navigateTo(currentPage, forward, value, true)
                }
            }
        }
    }
    FloatingNavigation(page, reviewEnabled, onSelect)
}

@Composable
private fun pageArea(
    layoutDirection: LayoutDirection,
    currentPage: MutableState<Page>,
    historyOpen: MutableState<Boolean>,
    resultIndex: MutableIntState,
    resultVisible: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    forward: MutableState<Boolean>,
    showHistory: MutableState<Boolean>,
    model: LexiModel,
    reviewReveal: MutableState<Boolean>,
    flipped: MutableState<Boolean>,
    revealAnswer: MutableState<Boolean>,
    hideFlippedContent: State<Boolean>,
    scrollState: ScrollState,
    pager: MutableState<Boolean>,
    disableHorizontalDrag: State<Boolean>,
    history: SnapshotStateList<HistoryItem>,
    word: MutableIntState,
    translation: MutableIntState,
    saveableState: SaveableStateHolder,
    dragging: MutableState<Boolean>,
    scrolled: MutableState<Boolean>,
    swallowScroll: MutableState<Boolean>,
    dragX: MutableState<Float>,
    appearance: Appearance,
    pageSwipeEnabled: MutableState<Boolean>,
    translatePage: State<Boolean>,
    reviewPage: State<Boolean>,
    animationDirection: State<Boolean>,
    responding: State<Boolean>,
    keyboardOpen: State<Boolean>,
    insets: PaddingValues
) {
    val page = currentPage.value
    val historyPage = currentPage.value == Page.LOOKUP && historyOpen.value
    // The result index is kept only for the lookup page with the result shown, history closed and
    // nothing in progress. In every other case it is null, so the target state changes and the
    // result leaves through the page transition.
    val result = resultIndex.intValue.takeIf {
        currentPage.value == Page.LOOKUP && resultVisible.value && !historyOpen.value && !busy.value
    }
    val body = busy.value
    // AnimatedContent runs a transition whenever this value differs from the previous target, so a
    // change to the page, the history flag, the result or busy each animates.
    val targetState = PageContent(page, historyPage, result, body)
    AnimatedContent(
        targetState = targetState,
        modifier = Modifier.fillMaxSize().padding(insets).clipToBounds(),
        transitionSpec = { pageTransform(layoutDirection, forward, this) },
        contentAlignment = Alignment.TopCenter,
        label = "Page content"
    ) { state ->
        pageContentBody(showHistory, model, busy, currentPage, historyOpen, reviewReveal, flipped, revealAnswer, hideFlippedContent, scrollState, resultVisible, pager, disableHorizontalDrag, history, word, translation, resultIndex, targetState, saveableState, forward, dragging, scrolled, swallowScroll, dragX, appearance, pageSwipeEnabled, translatePage, reviewPage, animationDirection, insets, responding, keyboardOpen, this, state)
    }
}

/**
 * `forward` is read when the transition spec runs, so the slide follows the direction that is
 * current at that moment.
 */
private fun pageTransform(layoutDirection: LayoutDirection, forward: MutableState<Boolean>, transitionScope: AnimatedContentTransitionScope<PageContent>): ContentTransform =
    screenSlide(forward.value, layoutDirection)

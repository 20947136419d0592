package io.github.brasarix.lexi

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

// Draws the navigation icon for a page on a 24-unit grid scaled to the canvas width.
@Composable
private fun PageIcon(page: Page, color: Color, modifier: Modifier = Modifier.size(22.dp)) {
    Canvas(modifier = modifier) {
        // The stroke is 1.6 grid units wide. On a 44px canvas the scale is 44/24 ≈ 1.83, so the
        // stroke is about 2.9px.
        val stroke = Stroke(width = size.width / 24f * 1.6f)
        val scale = size.width / 24f
        when (page) {
            Page.LOOKUP -> drawLookupMark(this, color)
            Page.REVIEW -> {
                // The outline spans x 5 to 19 and y 3 to 21, centred on the 24-unit grid.
                drawRoundRect(color, Offset(5f * scale, 3f * scale), Size(14f * scale, 18f * scale), CornerRadius(2f * scale), style = stroke)
                drawLine(color, Offset(9f * scale, 9f * scale), Offset(15f * scale, 9f * scale), stroke.width)
                drawLine(color, Offset(9f * scale, 14f * scale), Offset(13f * scale, 14f * scale), stroke.width)
            }
            // Three 4-unit bars start at x 4, 10 and 16. That leaves 2-unit gaps and spans x 4 to
            // 20, centred on the grid.
            Page.LIBRARY -> listOf(4f, 10f, 16f).forEach { x -> drawRoundRect(color, Offset(x * scale, 4f * scale), Size(4f * scale, 16f * scale), CornerRadius(scale), style = stroke) }
            Page.SETTINGS -> listOf(6f, 12f, 18f).forEach { y ->
                val knob = if (y == 12f) 15f else 9f
                // The track stops 2.5 units before the knob centre, and the knob radius is 2.2, so
                // a 0.3-unit gap is left on this side.
                drawLine(color, Offset(4f * scale, y * scale), Offset(knob * scale - 2.5f * scale, y * scale), stroke.width)
                drawCircle(color, 2.2f * scale, Offset(knob * scale, y * scale), style = stroke)
                // This track starts 2.5 units past the knob centre, which mirrors the gap on the
                // left of the knob.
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

/**
 * This returns the raw dp number, not pixels.
 */
private fun floatingNavigationDp(state: State<Dp>): Float = state.value.value

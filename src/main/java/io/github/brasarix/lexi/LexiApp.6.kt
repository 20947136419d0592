package io.github.brasarix.lexi

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
private fun SelectionWindowContent(
    model: LexiModel,
    query: MutableState<String>,
    selectedText: MutableState<String>,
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
    onVisitShown: () -> Unit,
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

        SelectionLookupForm(
            query.value,
            selectedText.value,
            lookupState.value is LookupState.Loading,
            {
                query.value = it
                // Editing the query while a result is shown slides back to a fresh form.
                if (searching.value) {
                    // slideBack is set before searching turns false, so the exit transition reads
                    // the backward direction.
                    slideBack.value = true
                    selectedText.value = ""
                    formKey.intValue++
                    searching.value = false
                }
                // Every edit clears the lookup, whether or not a result was shown.
                model.clearLookup()
            },
            {
                selectedText.value = it
                model.clearLookup()
            },
            {
                // resultKey advances only when leaving the form. A search from an already shown
                // result keeps the same key, so the result updates in place without a slide.
                if (!searching.value) {
                    resultKey.intValue++
                }
                // A search always slides forward.
                slideBack.value = false
                searching.value = true
                model.search(query.value, selectedText.value)
            },
            formKey.intValue,
        )

        // Null while the form is shown; otherwise the visit number keys the result slide.
        val targetVisit = resultKey.intValue.takeIf { searching.value }
        // targetState is null for the form and an Int for a result. For example, the first search
        // moves it from null to 1.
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
            // While this visit is current, each successful composition copies the live lookup into
            // resultSnapshot, so the copy is the last state shown once the visit starts sliding
            // out.
            if (isCurrent) {
                SideEffect {
                    resultSnapshot = lookupState.value
                }
            }
            // An outgoing visit shows its snapshot, treats cards as loading, and drops events and
            // visit callbacks, so only the current visit reaches the model.
            LookupResultContent(
                lookupState = if (isCurrent) lookupState.value else resultSnapshot,
                savedCards = savedCards.value,
                loadingCards = loadingCards.value || !isCurrent,
                onOpenSavedCard = model::openSavedCard,
                onSearchDictionary = model::searchDictionary,
                onVisitShown = { if (isCurrent) onVisitShown() },
                onEvent = { input ->
                    if (isCurrent) {
                        onEvent(input)
                    }
                },
                popularExamples = true,
            )
        }
        val status = statusText.value
        if (status != null) {
            Text(text = status.display(), style = MaterialTheme.typography.bodySmall)
        }
    }
}

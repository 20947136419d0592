package io.github.brasarix.lexi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun lookupStateOf(state: MutableState<LookupState>): LookupState = state.value

// Restores a matching earlier lookup from the history if there is one; otherwise pushes the
// current lookup onto the history (at most 20 entries) and searches the new input.
private fun lookupInputHandler(
    active: Boolean,
    list: SnapshotStateList<Pair<LookupInput, LookupState>>,
    model: LexiModel,
    state: State<LookupState>,
    text: MutableState<String>,
    context: MutableState<String>,
    searching: MutableState<Boolean>,
    suggestionsOpen: MutableState<Boolean>,
    generation: MutableIntState,
    input: LookupInput,
) {
    val normalized = input.normalized()
    // Returns when lookups are inactive, or when the current state already matches the normalized
    // input, so a repeated lookup neither searches again nor adds a history entry.
    if (!active || state.value.readyFor(normalized)) return
    // A history entry that already fits this input is restored instead of searching again.
    val cached = list.popThrough { (_, cachedState) -> cachedState.readyFor(normalized) }
    if (cached != null) {
        restoreLookup(model, text, context, searching, suggestionsOpen, generation, cached)
        return
    }
    // Drops the oldest entry before appending, so a history of 20 stays at 20.
    if (list.size >= 20) list.removeAt(0)
    // Captures the lookup being left before the fields are overwritten, so the pushed entry can
    // restore it later.
    val currentText = text.value
    val currentContext = context.value
    list += LookupInput(currentText, currentContext) to state.value
    text.value = normalized.text
    context.value = normalized.context
    suggestionsOpen.value = false
    generation.intValue += 1
    searching.value = true
    // Searches the normalized values just written, not the raw input.
    model.search(text.value, context.value)
}

@Composable
private fun BrandHeading(modifier: Modifier = Modifier) {
    val subtitle = tr("一词一境，温故知新", "Every word, in its living context.")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(R.drawable.lexi_icon),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(40.dp),
            )
        }
        Text("Lexi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "|",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun PageTitle(name: String, page: Page? = null) {
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .semantics { heading() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        page?.let {
            PageIcon(it, MaterialTheme.colorScheme.primary, Modifier.size(27.dp))
        }
        Text(name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}

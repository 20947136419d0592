/*
 * Renders two search aids in Compose: a scrollable list of query suggestions and a notice for a
 * misspelled query. In the list, tapping a row's text sends the whole suggestion to onSearch,
 * while a separate arrow button sends only its text to onFill. The trimmed query decides which
 * leading characters are drawn bold. The notice picks its title from whether the SearchSpelling
 * has a corrected value and whether loading is set, and each of its buttons calls onLookup with
 * the original LookupInput or a copy with new text.
 */
package io.github.brasarix.lexi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * The caller owns query and suggestions and decides what searching or filling means; the panel
 * only reads them and forwards taps.
 */
@Composable
fun SearchSuggestionPanel(
    query: String,
    suggestions: List<SearchSuggestion>,
    onSearch: (SearchSuggestion) -> Unit,
    onFill: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    // Trimming lets " app" still highlight "app" in "apple"; an all-space query becomes empty and
    // turns highlighting off.
    val prefix = query.trim()

    FrostedCard(modifier.fillMaxWidth(), radius = 20) {
        // The 294 dp cap plus scrolling keeps a long list from pushing content below it; an empty
        // list leaves the card with nothing inside.
        Column(
            Modifier
                .heightIn(max = 294.dp)
                .verticalScroll(rememberScrollState())
        ) {
            suggestions.forEachIndexed { index, suggestion ->
                if (index > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = colors.surfaceVariant
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val searchLabel = tr("查询这条", "Look up suggestion")
                    // This area takes all width left beside the fill button and is at least 48 dp
                    // tall; padding comes after clickable, so the padded area is tappable too.
                    Row(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clickable(
                                onClickLabel = searchLabel
                            ) { onSearch(suggestion) }
                            .padding(start = 14.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // With a gloss, both texts get equal weight and fill = false lets a short
                        // word measure narrower than its half; without one, the word fills the
                        // row.
                        Text(
                            buildAnnotatedString {
                                // Highlights only when the suggestion starts with the query,
                                // ignoring case. For example, query "Ap" and suggestion "apple"
                                // give a bold "ap" and a plain "ple". The bold part comes from the
                                // suggestion, so its own casing shows.
                                if (prefix.isNotEmpty() &&
                                    suggestion.text.startsWith(prefix, ignoreCase = true)
                                ) {
                                    withStyle(
                                        SpanStyle(
                                            color = colors.primary,
                                            fontWeight = FontWeight.Bold
                                        )
                                    ) {
                                        append(suggestion.text.take(prefix.length))
                                    }
                                    append(suggestion.text.drop(prefix.length))
                                } else {
                                    append(suggestion.text)
                                }
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(
                                1f,
                                fill = suggestion.gloss.isBlank()
                            )
                        )
                        // Blank glosses are skipped, which matches the fill flag used for the
                        // word.
                        if (suggestion.gloss.isNotBlank()) {
                            Text(
                                suggestion.gloss,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.onSurfaceVariant,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    // Naming the suggestion lets screen readers tell the fill buttons apart,
                    // because the icon is drawn on a Canvas with no text.
                    val fillLabel = tr("填入 ${suggestion.text}", "Fill in ${suggestion.text}")
                    IconButton(
                        onClick = { onFill(suggestion.text) },
                        modifier = Modifier.semantics {
                            contentDescription = fillLabel
                        }
                    ) {
                        // Draws an arrow pointing up and left as three round-capped lines from a
                        // shared start at 24% of the box: a diagonal to 78%, plus horizontal and
                        // vertical strokes to 64%. In the 17 dp box the start sits about 4.1 dp
                        // from the top and left edges.
                        Canvas(Modifier.size(17.dp)) {
                            val start = Offset(size.width * 0.24f, size.height * 0.24f)
                            // The stroke is converted from dp with the current density, so it
                            // keeps its visual thickness on any screen.
                            val stroke = 1.6.dp.toPx()
                            drawLine(
                                colors.onSurfaceVariant,
                                start,
                                Offset(size.width * 0.78f, size.height * 0.78f),
                                stroke,
                                cap = StrokeCap.Round
                            )
                            drawLine(
                                colors.onSurfaceVariant,
                                start,
                                Offset(size.width * 0.64f, start.y),
                                stroke,
                                cap = StrokeCap.Round
                            )
                            drawLine(
                                colors.onSurfaceVariant,
                                start,
                                Offset(start.x, size.height * 0.64f),
                                stroke,
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * FlowRow needs the opt-in for the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchSpellingNotice(
    hint: SearchSpelling,
    loading: Boolean,
    onLookup: (LookupInput) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer
    ) {
        Column(Modifier.padding(start = 14.dp, top = 10.dp, end = 10.dp)) {
            val corrected = hint.corrected
            // With no correction, the title asks the user to choose. With a correction, it says
            // the corrected text is being looked up while loading, and that the search switched to
            // it once loading is false.
            val title = when {
                corrected == null -> tr("你是想查？", "Did you mean?")
                loading -> tr(
                    "正在查「${corrected.text}」",
                    "Looking up “${corrected.text}”"
                )
                else -> tr(
                    "已为你改查「${corrected.text}」",
                    "Switched to “${corrected.text}”"
                )
            }
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            // Alternatives appear only when no correction was applied. Each chip copies the
            // original input with the alternative as its text and keeps the other fields.
            if (corrected == null) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    hint.alternatives.forEach { suggestion ->
                        AssistChip(
                            onClick = { onLookup(hint.original.copy(text = suggestion)) },
                            label = { Text(suggestion) }
                        )
                    }
                }
            }
            // This button is shown in every state and looks up the exact original input, even
            // after an automatic correction.
            TextButton(onClick = { onLookup(hint.original) }) {
                Text(
                    tr(
                        "仍然搜索「${hint.original.text}」",
                        "Search for “${hint.original.text}” anyway"
                    )
                )
            }
        }
    }
}

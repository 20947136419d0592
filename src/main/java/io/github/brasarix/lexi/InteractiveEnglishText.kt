/*
 * Turns English segments into one annotated string where each segment with a query is a clickable
 * link, then draws dashed underlines under those links. The Text's onTextLayout stores each layout
 * result in a remembered state holder, and a drawBehind modifier reads it to find where each
 * linked range sits. Both passes walk the same segments in order, so a running character offset
 * lines up with the laid-out text.
 */
package io.github.brasarix.lexi

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

/**
 * Renders an English sentence with clickable link annotations on the
 * segments that carry a lookup query, each underlined with a dashed line.
 * Falls back to plain [Text] when the segments do not recreate the
 * sentence or none of them has a query.
 */
@Composable
fun InteractiveEnglishText(
    segments: List<EnglishSegment>,
    fullSentence: String,
    onLookup: (LookupInput) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    // Remembered so the check reruns only when the segments or sentence change.
    val hasLinks = remember(segments, fullSentence) {
        segments.recreate(fullSentence) && segments.any { it.query != null }
    }
    if (!hasLinks) {
        Text(fullSentence, modifier, style = style)
        return
    }

    val lookups = MaterialTheme.colorScheme
    // Holds the last text layout so the underlines can measure character bounds.
    val layout = remember(segments, fullSentence) {
        mutableStateOf<TextLayoutResult?>(null)
    }
    val annotated = buildAnnotatedString {
        for (segment in segments) {
            if (segment.query == null) {
                append(segment.text)
            } else {
                val query = segment.query
                val linkStyles = TextLinkStyles(
                    focusedStyle = SpanStyle(background = lookups.primaryContainer),
                )
                // Each click passes the segment's query with the whole sentence as context.
                val listener = remember(onLookup, query, fullSentence) {
                    LinkInteractionListener {
                        onLookup(LookupInput(query, fullSentence))
                    }
                }
                withLink(LinkAnnotation.Clickable(query, linkStyles, listener)) {
                    append(segment.text)
                }
            }
        }
    }
    // Keyed on the state holder, not its value: the draw block reads layout.value, so a new layout
    // only triggers a redraw.
    val underlineModifier = remember(segments, layout, lookups) {
        Modifier.drawBehind {
            // Before the first layout pass nothing is drawn.
            val result = layout.value ?: return@drawBehind
            // Index of the current segment's first character in the annotated text.
            var offset = 0
            for (segment in segments) {
                val end = offset + segment.text.length
                if (segment.query == null) {
                    offset = end
                    continue
                }
                val color = if (segment.isPhrase) {
                    lookups.primary
                } else {
                    lookups.onSurfaceVariant
                }
                val dash = PathEffect.dashPathEffect(
                    floatArrayOf(3.dp.toPx(), 2.dp.toPx()),
                    0f,
                )
                // A segment that wraps spans several lines, and each line gets its own underline.
                val firstLine = result.getLineForOffset(offset)
                val lastLine = result.getLineForOffset(end - 1)
                for (lineIndex in firstLine..lastLine) {
                    val lineStart = maxOf(offset, result.getLineStart(lineIndex))
                    // The visible line end excludes trailing whitespace, and the minus one makes
                    // the end an inclusive character index. For example, a segment at 10 to 15 on
                    // a line visibly ending at 12 gives lineEnd 11.
                    val lineEnd = minOf(end, result.getLineEnd(lineIndex, true)) - 1
                    // Skips lines where this segment holds only trailing whitespace.
                    if (lineEnd < lineStart) continue
                    val startBox = result.getBoundingBox(lineStart)
                    val endBox = result.getBoundingBox(lineEnd)
                    // Three dp below the baseline keeps the dash clear of the glyphs.
                    val y = result.getLineBaseline(lineIndex) + 3.dp.toPx()
                    // Taking the min and max of both boxes spans the range whichever way the
                    // characters run.
                    drawLine(
                        color = color,
                        start = Offset(minOf(startBox.left, endBox.left), y),
                        end = Offset(maxOf(startBox.right, endBox.right), y),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = dash,
                    )
                }
                offset = end
            }
        }
    }
    Text(
        text = annotated,
        modifier = modifier.then(underlineModifier),
        onTextLayout = remember(layout) { { layout.value = it } },
        style = style,
    )
}

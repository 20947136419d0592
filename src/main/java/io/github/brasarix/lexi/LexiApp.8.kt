package io.github.brasarix.lexi

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

@Composable
private fun FloatingNavigation(page: Page, reviewEnabled: Boolean, select: (Page) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 22.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        FrostedCard(modifier = Modifier.widthIn(max = 510.dp).fillMaxWidth(), radius = 40) {
            BoxWithConstraints(Modifier.padding(5.dp).selectableGroup()) {
                // Review is left out while disabled; this list sets both the tab count and the
                // highlight position, so the two always agree.
                val available = if (reviewEnabled) Page.entries else Page.entries.filterNot { it == Page.REVIEW }
                // Measured inside the 5dp padding, so each slot matches a weight(1f) cell. For
                // example, 400dp across 4 tabs gives 100dp each.
                val itemWidth = maxWidth / available.size
                // indexOf gives -1 when the page is not shown (Review while disabled), so the
                // highlight rests on the first tab. Otherwise index 2 at 100dp slides it to 200dp.
                val indicator by animateDpAsState(
                    available.indexOf(page).coerceAtLeast(0) * itemWidth,
                    spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow),
                    label = "Selected tab",
                )
                // Highlight that slides behind the selected tab
                Box(
                    Modifier
                        .offset(x = indicator)
                        .width(itemWidth)
                        .height(53.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                )
                // Drawn after the highlight, so the tabs stack above it. The 53dp cell height
                // matches the highlight height.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    available.forEach { item ->
                        val selected = item == page
                        val tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                        Column(
                            Modifier
                                .weight(1f)
                                .height(53.dp)
                                .clip(CircleShape)
                                .selectable(
                                    selected = selected,
                                    role = Role.Tab,
                                    onClick = { select(item) },
                                ),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            PageIcon(item, tint)
                            Text(item.label.display(), color = tint, style = MaterialTheme.typography.labelMedium, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PageIcon(page: Page, tint: Color, modifier: Modifier = Modifier) = when (page) {
    Page.REVIEW -> ReviewCardsIcon(modifier.size(22.dp), tint)
    Page.BROWSE -> Icon(Icons.Outlined.Search, page.label.display(), modifier.size(22.dp), tint = tint)
    // The filled star shows only when the tint equals onPrimaryContainer, which FloatingNavigation
    // passes just for the selected tab.
    Page.FAVORITES -> Icon(if (tint == MaterialTheme.colorScheme.onPrimaryContainer) Icons.Filled.Star else Icons.Outlined.StarOutline, page.label.display(), modifier.size(22.dp), tint = tint)
    Page.SETTINGS -> Icon(Icons.Outlined.Settings, page.label.display(), modifier.size(22.dp), tint = tint)
}

@Composable
private fun ReviewCardsIcon(modifier: Modifier, tint: Color) = Canvas(modifier) {
    val stroke = Stroke(width = 1.9.dp.toPx(), cap = StrokeCap.Round)
    // Sizes are fractions of the canvas, so the icon scales with its modifier. At 22dp each card
    // is about 12.3 by 15.8dp.
    val cardWidth = size.width * .56f
    val cardHeight = size.height * .72f
    val width = size.width
    val height = size.height
    // The back card is tilted 9 degrees about a point near its lower left, faded to 72%, and drawn
    // first so the front card overlaps it.
    rotate(-9f, pivot = Offset(width * .32f, height * .58f)) {
        drawRoundRect(tint.copy(alpha = .72f), Offset(width * .17f, height * .22f), Size(cardWidth, cardHeight), CornerRadius(3.dp.toPx()), style = stroke)
    }
    drawRoundRect(tint, Offset(width * .29f, height * .13f), Size(cardWidth, cardHeight), CornerRadius(3.dp.toPx()), style = stroke)
    // These two short lines sit toward the bottom of the front card, with the second one shorter.
    drawLine(tint, Offset(width * .43f, height * .76f), Offset(width * .67f, height * .76f), 1.8.dp.toPx(), StrokeCap.Round)
    drawLine(tint, Offset(width * .43f, height * .91f), Offset(width * .58f, height * .91f), 1.8.dp.toPx(), StrokeCap.Round)
}

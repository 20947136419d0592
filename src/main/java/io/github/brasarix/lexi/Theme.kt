package io.github.brasarix.lexi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Sky = Color(0xFFF8FAFE)     // sky-white backdrop
private val Navy = Color(0xFF0F172A)    // deep text, navy
private val Slate = Color(0xFF475569)   // quiet gray
private val Shadow = Color(0xFF647FA3)  // tint of the card shadows

/** Text drawn straight on the sky backdrop, such as the home wordmark. */
internal val OnSky = Navy

/**
 * The user's chosen hue, as a Material scheme: the sky backdrop + ink
 * text carry over; the accent and its container tones change per pick.
 */
private fun palette(accent: Accent): ColorScheme {
    // Each branch must list four colors in the order primary, onPrimary, container, onContainer; a
    // shorter list throws when destructured.
    val (primary, onPrimary, container, onContainer) = when (accent) {
        Accent.BLUE -> listOf(
            Color(0xFF1A73E8), Color(0xFFFFFFFF),
            Color(0xFFE3EFFF), Color(0xFF184B92)
        )
        Accent.VIOLET -> listOf(
            Color(0xFF7C3AED), Color(0xFFFFFFFF),
            Color(0xFFEDE5FF), Color(0xFF52249E)
        )
        // Mint is the only accent with dark content on its primary instead of white.
        Accent.MINT -> listOf(
            Color(0xFF0D9488), Color(0xFF071F1B),
            Color(0xFFD4F3EC), Color(0xFF075C53)
        )
    }
    return lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = container,
        onPrimaryContainer = onContainer,
        secondary = Slate,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFEAF0F7),
        onSecondaryContainer = Navy,
        background = Sky,
        onBackground = Navy,
        surface = Color.White,
        onSurface = Navy,
        surfaceVariant = Color(0xFFF1F5FA),
        onSurfaceVariant = Slate,
        outline = Color(0xFF718197),
        outlineVariant = Color(0xFFE2E9F3),
        surfaceContainer = Color(0xFFF0F4FA),
        surfaceContainerHigh = Color(0xFFEAF0F7),
        surfaceContainerHighest = Color(0xFFE5EDF6)
    )
}

// Sans face with tabular figures for every style of the scale.
private fun TextStyle.lexi() = copy(
    fontFamily = FontFamily.SansSerif,
    fontFeatureSettings = "tnum",
)

/**
 * Built once from Material's default scale, so sizes and weights stay Material's; only family and
 * figures change.
 */
private val LexiTypography: Typography = run {
    val base = Typography()

    Typography(
        displayLarge = base.displayLarge.lexi(),
        displayMedium = base.displayMedium.lexi(),
        displaySmall = base.displaySmall.lexi(),
        headlineLarge = base.headlineLarge.lexi(),
        headlineMedium = base.headlineMedium.lexi(),
        headlineSmall = base.headlineSmall.lexi(),
        titleLarge = base.titleLarge.lexi(),
        titleMedium = base.titleMedium.lexi(),
        titleSmall = base.titleSmall.lexi(),
        bodyLarge = base.bodyLarge.lexi(),
        bodyMedium = base.bodyMedium.lexi(),
        bodySmall = base.bodySmall.lexi(),
        labelLarge = base.labelLarge.lexi(),
        labelMedium = base.labelMedium.lexi(),
        labelSmall = base.labelSmall.lexi(),
    )
}

@Composable
fun LexiTheme(appearance: Appearance, content: @Composable () -> Unit) {
    // Recompute only when the hue actually changes, not on every recomposition.
    val scheme = remember(appearance.accent) { palette(appearance.accent) }
    // Provided outside MaterialTheme so anything in content, such as LookupReading, can read the
    // current Appearance.
    CompositionLocalProvider(LocalAppearance provides appearance) {
        MaterialTheme(
            colorScheme = scheme,
            typography = LexiTypography,
            content = content
        )
    }
}

/**
 * The reading screen's own type, layered atop the app's Material type:
 * the looked-up entry scales with the reading size the user chose in
 * Appearance.
 */
@Composable
fun LookupReading(content: @Composable () -> Unit) {
    val material = MaterialTheme.typography
    val size = LocalAppearance.current.readingSize
    val s = size.scale
    // Rebuilt only when the outer typography or the scale changes. At scale 1.2, titleMedium
    // becomes 21.6sp on 28.8sp lines.
    val scale = remember(material, s) {
        fun TextStyle.leveled() = copy(
            fontSize = fontSize * s,
            lineHeight = lineHeight * s,
        )
        // Styles not listed here (display, larger headlines, titleLarge, labelSmall) keep the
        // app's size and do not follow the reading size.
        material.copy(
            headlineSmall = material.headlineSmall.leveled(),
            // Set to 18/24 first, then scaled like the rest.
            titleMedium = material.titleMedium.copy(
                fontSize = 18.sp,
                lineHeight = 24.sp,
            ).leveled(),
            titleSmall = material.titleSmall.leveled(),
            bodyLarge = material.bodyLarge.leveled(),
            bodyMedium = material.bodyMedium.leveled(),
            bodySmall = material.bodySmall.leveled(),
            labelLarge = material.labelLarge.leveled(),
            labelMedium = material.labelMedium.leveled(),
        )
    }
    // The nested theme replaces only the typography; colors and shapes carry over from the
    // enclosing theme.
    MaterialTheme(typography = scale, content = content)
}

@Composable
fun FrostedCard(
    modifier: Modifier = Modifier,
    radius: Int = 22,
    content: @Composable () -> Unit
) {
    // One shape serves the shadow, the fill and the border, so all three share the same corners;
    // radius is in dp.
    val shape = RoundedCornerShape(radius.dp)
    // A translucent white pane with a thin white rim and a soft,
    // shape-following shadow, so the sky still reads through.
    Surface(
        modifier = modifier.shadow(
            elevation = 8.dp,
            shape = shape,
            clip = false,
            ambientColor = Shadow.copy(alpha = 0.24f),
            spotColor = Shadow.copy(alpha = 0.22f)
        ),
        shape = shape,
        color = Color.White.copy(alpha = 0.85f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.94f)),
        content = content
    )
}

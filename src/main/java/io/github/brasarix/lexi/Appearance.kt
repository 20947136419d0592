/*
 * Immutable set of display and study preferences, with defaults equal to the fallbacks
 * AppearanceSettings uses when loading.
 */
package io.github.brasarix.lexi

data class Appearance(
    val english: Boolean = false,
    val atmosphere: Atmosphere = Atmosphere.CLOUDS,
    val accent: Accent = Accent.BLUE,
    val dailyLimit: Int = 20,
    val reviewEnabled: Boolean = true,
    val readingSize: ReadingSize = ReadingSize.SMALL,
)

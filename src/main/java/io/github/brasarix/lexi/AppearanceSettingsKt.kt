/*
 * Composition helpers: a CompositionLocal that carries the Appearance, and text pickers that
 * return the English or the Chinese string based on its english flag.
 */
@file:JvmName("AppearanceSettingsKt")

package io.github.brasarix.lexi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * With no provider this yields a default Appearance, so tr returns the Chinese text.
 */
val LocalAppearance = staticCompositionLocalOf { Appearance() }
@Composable
fun tr(zh: String, en: String): String = if (LocalAppearance.current.english) en else zh

@Composable
fun ContentKind.display(plural: Boolean = false): String = when (this) {
    ContentKind.WORD -> tr(label, if (plural) "Words" else "Word")
    ContentKind.PHRASE -> tr(label, if (plural) "Phrases" else "Phrase")
    ContentKind.SENTENCE -> tr(label, if (plural) "Sentences" else "Sentence")
}

/*
 * Holds one string per language. display() picks one using the English setting from
 * LocalAppearance during composition.
 */
package io.github.brasarix.lexi

import androidx.compose.runtime.Composable

data class LocalizedText(val zh: String, val en: String) {
    fun inLanguage(english: Boolean): String = if (english) en else zh

    @Composable
    fun display(): String = inLanguage(LocalAppearance.current.english)
}

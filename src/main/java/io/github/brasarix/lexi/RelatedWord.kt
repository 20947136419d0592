/*
 * Serializable record that pairs a word with its pos and zh strings.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class RelatedWord(
    val word: String,
    val pos: String,
    val zh: String,
)

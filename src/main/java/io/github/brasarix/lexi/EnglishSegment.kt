/*
 * Serializable holder for English text with a nullable query and a phrase flag, serialized as
 * is_phrase.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnglishSegment(
    val text: String,
    val query: String?,
    @SerialName("is_phrase")
    val isPhrase: Boolean,
)

/*
 * Serializable kinds of content (word, phrase, sentence), each with a Chinese display label.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
enum class ContentKind(val label: String) {
    WORD("单词"),
    PHRASE("短语"),
    SENTENCE("句子")
}

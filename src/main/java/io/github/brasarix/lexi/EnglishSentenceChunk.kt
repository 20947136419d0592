/*
 * Serializable record pairing an English chunk with its sentence, meaning and usage note; the
 * three multiword properties carry snake_case serial names.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnglishSentenceChunk(
    val chunk: String,
    @SerialName("in_sentence")
    val inSentence: String,
    @SerialName("meaning_zh")
    val meaningZh: String,
    @SerialName("usage_note_zh")
    val usageNoteZh: String,
)

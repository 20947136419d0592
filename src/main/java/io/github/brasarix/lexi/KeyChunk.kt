/*
 * Serializable record of a chunk with its meaning and usage note under snake_case serial names.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyChunk(
    val chunk: String,
    @SerialName("meaning_zh") val meaningZh: String,
    @SerialName("usage_note_zh") val usageNoteZh: String,
)

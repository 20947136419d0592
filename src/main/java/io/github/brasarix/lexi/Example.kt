/*
 * Serializable usage example pairing en and zh text with optional extras.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; two of them use snake_case keys.
 */
@Serializable
data class Example(
    val en: String,
    val zh: String,
    val scene: String = "",
    @SerialName("tts_text") val ttsText: String = "",
    @SerialName("clickable_segments") val clickableSegments: List<EnglishSegment> = emptyList(),
)

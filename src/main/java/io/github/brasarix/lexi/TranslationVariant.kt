/*
 * Serializable data for one translation variant, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing tts_text or clickable_segments decodes to empty; tone, en and note_zh must be present.
 */
@Serializable
data class TranslationVariant(
    val tone: String,
    val en: String,
    @SerialName("note_zh") val noteZh: String,
    @SerialName("tts_text") val ttsText: String = "",
    @SerialName("clickable_segments") val clickableSegments: List<EnglishSegment> = emptyList()
)

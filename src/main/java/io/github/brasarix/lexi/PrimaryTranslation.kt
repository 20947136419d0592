/*
 * Holds one serializable translation result: the required English text, plus tone, explanation,
 * speech text and clickable segments, which default to empty when missing.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrimaryTranslation(
    val en: String,
    val tone: String = "",
    @SerialName("explanation_zh") val explanationZh: String = "",
    @SerialName("tts_text") val ttsText: String = "",
    @SerialName("clickable_segments") val clickableSegments: List<EnglishSegment> = emptyList(),
)

/*
 * Serializable record of an English phrase with its Chinese meaning and a bilingual example pair,
 * mapped to snake_case JSON keys.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Collocation(
    val phrase: String,
    @SerialName("meaning_zh")
    val meaningZh: String,
    @SerialName("example_en")
    val exampleEn: String,
    @SerialName("example_zh")
    val exampleZh: String,
    @SerialName("tts_text")
    val ttsText: String = "",
    @SerialName("clickable_segments")
    val clickableSegments: List<EnglishSegment> = emptyList()
)

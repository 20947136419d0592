/*
 * Holds a review summary that kotlinx.serialization reads and writes under the snake_case keys
 * given by each SerialName.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last three fields default to empty, so input lacking their keys still decodes; the first
 * four keys are required.
 */
@Serializable
data class TranslationReviewSummary(
    @SerialName("front_prompt_zh") val frontPromptZh: String,
    @SerialName("front_hints") val frontHints: List<String>,
    @SerialName("back_key_takeaway_zh") val backKeyTakeawayZh: String,
    @SerialName("back_answer_en") val backAnswerEn: String = "",
    @SerialName("back_answer_tts_text") val backAnswerTtsText: String = "",
    @SerialName("back_answer_segments") val backAnswerSegments: List<EnglishSegment> = emptyList(),
)

/*
 * Holds one word's review-card text, decoded from snake_case keys with empty defaults for missing
 * fields, and checks that the cloze prompt and its answer line up around a single blank.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordReviewSummary(
    @SerialName("recognition_front_example_en") val recognitionFrontExampleEn: String = "",
    @SerialName("recognition_front_example_zh") val recognitionFrontExampleZh: String = "",
    @SerialName("expression_cloze_en") val expressionClozeEn: String = "",
    @SerialName("back_quick_tip_zh") val backQuickTipZh: String = "",
    @SerialName("recognition_example_segments") val recognitionExampleSegments: List<EnglishSegment> = emptyList(),
    @SerialName("expression_front_prompt_zh") val expressionFrontPromptZh: String = "",
    @SerialName("expression_cloze_answer_en") val expressionClozeAnswerEn: String = "",
) {
    // True when the cloze has exactly one blank and the answer is the cloze text with a non-empty fill for it.
    internal fun hasAlignedCloze(): Boolean {
        // n blanks give n+1 parts, so "I ___ it" gives ["I ", " it"].
        val parts = expressionClozeEn.split("___")
        if (parts.size != 2) {
            return false
        }

        return expressionClozeAnswerEn.startsWith(parts.first()) &&
            expressionClozeAnswerEn.endsWith(parts.last()) &&
            expressionClozeAnswerEn.length > parts.first().length + parts.last().length
    }
}

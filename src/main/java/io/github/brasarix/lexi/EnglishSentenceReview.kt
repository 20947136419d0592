/*
 * Decodes one review record from snake_case JSON keys via kotlinx.serialization into recognition
 * and expression front/back texts, a list of hint strings and a takeaway.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the six keys is missing.
 */
@Serializable
data class EnglishSentenceReview(
    @SerialName("recognition_front_en") val recognitionFrontEn: String,
    @SerialName("recognition_back_zh") val recognitionBackZh: String,
    @SerialName("expression_front_zh") val expressionFrontZh: String,
    @SerialName("expression_front_hints") val expressionFrontHints: List<String>,
    @SerialName("expression_back_en") val expressionBackEn: String,
    @SerialName("back_key_takeaway_zh") val backKeyTakeawayZh: String
)

/*
 * Pairs a bad translation with its reason as one serializable record.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys are snake_case; both fields are required, with no defaults.
 */
@Serializable
data class TranslationPitfall(
    @SerialName("bad_translation") val badTranslation: String,
    @SerialName("reason_zh") val reasonZh: String
)

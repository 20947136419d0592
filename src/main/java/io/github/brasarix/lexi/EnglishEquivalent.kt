package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One English form of a Chinese entry: the English word or phrase with US/UK phonetics, part of
 *  speech, and Chinese usage and nuance notes. */
@Serializable
data class EnglishEquivalent(
    val en: String,
    @SerialName("phonetic_us") val phoneticUs: String = "",
    @SerialName("phonetic_uk") val phoneticUk: String = "",
    val pos: String = "",
    /** Usage label, in Chinese. */
    @SerialName("usage_label_zh") val usageLabelZh: String = "",
    /** Nuance note, in Chinese. */
    @SerialName("nuance_zh") val nuanceZh: String = "",
)

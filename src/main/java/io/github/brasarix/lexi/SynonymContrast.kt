/*
 * Serializable word record, all fields required; differenceZh and contrastExample serialize as
 * difference_zh and contrast_example.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SynonymContrast(
    val word: String,
    @SerialName("difference_zh")
    val differenceZh: String,
    @SerialName("contrast_example")
    val contrastExample: String
)

/*
 * Decodes a root analysis text and a list of RelatedWord entries from snake_case JSON keys.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EtymologyNetwork(
    @SerialName("root_analysis_zh") val rootAnalysisZh: String,
    @SerialName("related_words") val relatedWords: List<RelatedWord>
)

/*
 * Serializable original-and-suggestion pair; reason may be omitted and then stays empty.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class SentenceTypo(
    val original: String,
    val suggestion: String,
    val reason: String = ""
)

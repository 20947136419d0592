/*
 * Serializable pattern paired with a meaning stored under the serial name meaning_zh.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SentenceSkeleton(
    val pattern: String,
    @SerialName("meaning_zh") val meaningZh: String
)

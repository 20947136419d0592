/*
 * Holds one flagged mistake with its correction and a reason, which is read from and written to
 * the JSON key reason_zh.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChinglishWarning(
    val mistake: String,
    val correction: String,
    @SerialName("reason_zh") val reasonZh: String,
)

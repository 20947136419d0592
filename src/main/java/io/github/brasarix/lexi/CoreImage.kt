/*
 * Serializable pair of Chinese and English text, keyed zh and en in JSON.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class CoreImage(
    val zh: String,
    val en: String
)

/*
 * Serializable pairing of a display label with its English text.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class Alternative(
    val label: String,
    val en: String,
)

/*
 * Serializable holder for a single type string, visible only within the module.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
internal data class Format(
    val type: String,
)

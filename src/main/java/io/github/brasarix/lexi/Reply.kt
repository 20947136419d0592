/*
 * Serializable holder for an optional content string, which is null when absent.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
internal data class Reply(
    val content: String? = null,
)

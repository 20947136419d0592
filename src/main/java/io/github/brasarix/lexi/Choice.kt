/*
 * Wraps one Reply message; when finish_reason is absent from the input, it stays null.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
internal data class Choice(
    val message: Reply,
    val finish_reason: String? = null,
)

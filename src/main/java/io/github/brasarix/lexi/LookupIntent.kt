/*
 * Serializable choice between understanding something and expressing it.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
enum class LookupIntent {
    UNDERSTAND,
    EXPRESS
}

/*
 * Holds US and UK pronunciations as serializable strings.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class Phonetics(
    val us: String,
    val uk: String,
)

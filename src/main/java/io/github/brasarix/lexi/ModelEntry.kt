/*
 * Serializable entry whose id falls back to null when decoded input omits it.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
internal data class ModelEntry(val id: String? = null)

/*
 * Serializable wrapper that decodes a required data array into a list of ModelEntry values.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
internal data class ModelList(val data: List<ModelEntry>)

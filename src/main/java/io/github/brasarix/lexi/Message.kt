/*
 * Serializable message that pairs a role string with content kept as a raw JSON element rather
 * than a fixed type.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class Message(val role: String, val content: JsonElement)

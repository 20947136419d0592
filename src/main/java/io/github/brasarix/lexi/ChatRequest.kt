/*
 * Describes a serializable chat request whose snake_case property names are written as JSON keys
 * exactly as spelled.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatRequest(
  val model: String,
  val messages: List<Message>,
  val response_format: Format,
  val temperature: Double? = null,
  val max_tokens: Int? = null,
  val max_completion_tokens: Int? = null,
  val thinking: Format? = null,
)

/*
 * Describes a serializable chat response that holds only its list of choices.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable internal data class ChatResponse(val choices: List<Choice>)

package io.github.brasarix.lexi

/** Flags for which request parameters a chat endpoint takes. */
data class ChatOptions(
    val completionTokens: Boolean = false,
    val temperature: Boolean = true,
)

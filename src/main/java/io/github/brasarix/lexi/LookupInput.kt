/*
 * Holds a query text with optional context, checks their limits, and hashes whitespace-collapsed
 * forms of both into a stable identity.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class LookupInput(
    val text: String,
    val context: String = ""
) {
    internal val canonicalText: String
        get() = text.trim().collapseWhitespace()

    /**
     * The NUL separator keeps text and context apart, and isValid rejects NUL in either, so "a b"
     * with "c" differs from "a" with "b c".
     */
    val identity: String
        get() = "${canonicalText}\u0000${context.trim().collapseWhitespace()}".sha256()

    fun normalized(): LookupInput = LookupInput(
        text = text.trim(),
        context = context.trim()
    )

    fun isValid(): Boolean = text.isNotBlank() &&
        text.length <= MaxQueryLength &&
        context.length <= MaxContextLength &&
        !text.contains('\u0000') &&
        !context.contains('\u0000')

    private fun String.collapseWhitespace(): String = replace(Whitespace, " ")

    companion object {
        const val MaxQueryLength = 800
        const val MaxContextLength = 1_600
        private val Whitespace = Regex("\\s+")
    }
}

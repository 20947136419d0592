/*
 * Holds one viewed lookup entry and rebuilds its lookup input from the stored text and context.
 */
package io.github.brasarix.lexi

data class HistoryRow(
    val id: String,
    val text: String,
    val context: String,
    val viewedAt: Long,
) {
    val input: LookupInput
        get() = LookupInput(text, context)
}

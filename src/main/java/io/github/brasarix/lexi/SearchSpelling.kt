/*
 * Holds a spelling result; only an automatic one yields a corrected input, taking its first
 * alternative.
 */
package io.github.brasarix.lexi

data class SearchSpelling(
    val original: LookupInput,
    val alternatives: List<String>,
    val automatic: Boolean,
) {
    val corrected: LookupInput?
        get() = if (automatic) original.copy(text = alternatives.first()) else null
}

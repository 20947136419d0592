/*
 * Pairs suggestion text and gloss with a search key derived from the text.
 */
package io.github.brasarix.lexi

data class SearchSuggestion(val text: String, val gloss: String = "") {
    val key = text.searchKey()
}

/*
 * Pairs a suggestion word with its gloss and a numeric rank.
 */
package io.github.brasarix.lexi

data class SearchWord(val text: String, val gloss: String, val rank: Int)

/*
 * Pairs localized text with an error flag that defaults to false.
 */
package io.github.brasarix.lexi

data class ProviderFeedback(val text: LocalizedText, val isError: Boolean = false)

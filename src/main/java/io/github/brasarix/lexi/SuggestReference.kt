/*
 * Suspending function that returns the captured model's suggest result for the given query and
 * suggestion list.
 */
package io.github.brasarix.lexi

internal class SuggestReference(private val receiver: LexiModel) : suspend (String, List<SearchSuggestion>) -> List<SearchSuggestion> {
    override suspend operator fun invoke(query: String, suggestions: List<SearchSuggestion>): List<SearchSuggestion> =
        receiver.suggest(query, suggestions)
}

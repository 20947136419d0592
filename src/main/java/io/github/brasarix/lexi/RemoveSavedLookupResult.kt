/*
 * Adapts model.removeSaved into a callback taking the result to remove.
 */
package io.github.brasarix.lexi

internal class RemoveSavedLookupResult(
    private val model: LexiModel
) : (LookupResult) -> Unit {
    override fun invoke(result: LookupResult) {
        model.removeSaved(result)
    }
}

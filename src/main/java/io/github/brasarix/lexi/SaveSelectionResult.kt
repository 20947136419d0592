/*
 * Adapts model.save into a callback, with the same body as SaveLookupResult.
 */
package io.github.brasarix.lexi

internal class SaveSelectionResult(
    private val model: LexiModel
) : (LookupResult) -> Unit {
    override fun invoke(result: LookupResult) {
        model.save(result)
    }
}

/*
 * Adapts model.deleteHistory into a callback that forwards the given names unchanged.
 */
package io.github.brasarix.lexi

internal class DeleteHistoryAction(
    private val model: LexiModel
) : (List<String>) -> Unit {
    override fun invoke(names: List<String>) {
        model.deleteHistory(names)
    }
}

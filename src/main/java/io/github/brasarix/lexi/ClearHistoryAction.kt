/*
 * Exposes model.clearHistory as a callback object that takes no arguments.
 */
package io.github.brasarix.lexi

internal class ClearHistoryAction(
    private val model: LexiModel
) : () -> Unit {
    override fun invoke() {
        model.clearHistory()
    }
}

/*
 * Forwards each given list of ids to deleteCards on the captured model.
 */
package io.github.brasarix.lexi

internal class DeleteCardsReference(private val receiver: LexiModel) : (List<String>) -> Unit {
    override fun invoke(ids: List<String>) {
        receiver.deleteCards(ids)
    }
}

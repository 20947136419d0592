/*
 * Forwards each card and rating pair to rate on the captured model.
 */
package io.github.brasarix.lexi

internal class RateReference(private val receiver: LexiModel) : (SavedCard, Rating) -> Unit {
    override fun invoke(card: SavedCard, rating: Rating) {
        receiver.rate(card, rating)
    }
}

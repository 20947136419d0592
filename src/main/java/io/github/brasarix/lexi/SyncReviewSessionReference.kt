/*
 * Forwards a review day, id set and card list to syncReviewSession on the captured model.
 */
package io.github.brasarix.lexi

internal class SyncReviewSessionReference(private val receiver: LexiModel) : (ReviewDay, Set<String>, List<SavedCard>) -> Unit {
    override fun invoke(day: ReviewDay, ids: Set<String>, cards: List<SavedCard>) {
        receiver.syncReviewSession(day, ids, cards)
    }
}

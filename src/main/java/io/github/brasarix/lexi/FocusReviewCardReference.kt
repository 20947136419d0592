/*
 * Forwards each id to focusReviewCard on the captured model.
 */
package io.github.brasarix.lexi

internal class FocusReviewCardReference(private val receiver: LexiModel) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.focusReviewCard(id)
    }
}

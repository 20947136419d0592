/*
 * Serializable per-card scheduling state, whose isValid rejects out-of-range or inconsistent
 * values.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class ReviewState(
    val dueAt: Long,
    val lastReviewAt: Long? = null,
    val stability: Double = 0.0,
    val difficulty: Double = 0.0,
    val reviews: Int = 0,
    val lapses: Int = 0,
    val phase: ReviewPhase = ReviewPhase.NEW
) {
    fun isValid(): Boolean {
        // Epoch milliseconds up to the last millisecond of the year 9999.
        val timeRange = 1L..253_402_300_799_999L
        if (dueAt !in timeRange || reviews !in 0..1_000_000 || lapses !in 0..reviews) {
            return false
        }
        // A NEW card must carry no review history: no last review, and zero reviews, stability and
        // difficulty.
        if (phase == ReviewPhase.NEW) {
            return lastReviewAt == null && reviews == 0 && stability == 0.0 && difficulty == 0.0
        }
        // Other phases need a last review in range, not after dueAt, and at least one review; a
        // null lastReviewAt yields false.
        return lastReviewAt?.let {
            it in timeRange &&
                dueAt >= it &&
                reviews > 0 &&
                stability in 0.001..36_500.0 &&
                difficulty in 1.0..10.0
        } == true
    }
}

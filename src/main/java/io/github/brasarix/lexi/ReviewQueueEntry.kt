/*
 * Immutable record of an id plus two counters that both default to zero.
 */
package io.github.brasarix.lexi

data class ReviewQueueEntry(
    val id: String,
    val requeueCount: Int = 0,
    val expectedReviews: Int = 0,
)

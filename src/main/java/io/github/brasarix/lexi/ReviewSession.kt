/*
 * Holds one day's review queue as an immutable value; each change returns a new session. sync
 * rebuilds the queue for the day, focus reorders it, and rated drops or requeues a card. Ids rated
 * GOOD go into completed so that sync won't re-add them that day.
 */
package io.github.brasarix.lexi

import kotlin.random.Random

data class ReviewSession(
    val dayStart: Long = 0L,
    val sessionQueue: List<ReviewQueueEntry> = emptyList(),
    private val completed: Set<String> = emptySet()
) {
    /**
     * A new day start resets both the queue and completed; otherwise inactive entries drop out and
     * due cards not yet queued or completed are appended in their given order.
     */
    fun sync(day: ReviewDay, active: Set<String>, due: List<SavedCard>): ReviewSession =
        let { current -> if (current.dayStart == day.start) current else ReviewSession(dayStart = day.start) }
            .let { current ->
                val surviving = current.sessionQueue.filter { it.id in active }
                val used = surviving.mapTo(mutableSetOf()) { it.id }
                val fresh = due
                    .filter { it.id !in used && it.id !in current.completed }
                    .map { ReviewQueueEntry(id = it.id, expectedReviews = it.schedule.reviews) }
                current.copy(sessionQueue = surviving + fresh)
            }

    // Moves the card with the given id to the front of the queue.
    fun focus(id: String): ReviewSession {
        val current = sessionQueue.find { it.id == id } ?: return this
        return copy(
            sessionQueue = listOf(current) + sessionQueue.filterNot { it.id == id }
        )
    }

    fun rated(id: String, reviews: Int, rating: Rating, random: Random = Random.Default): ReviewSession {
        val index = sessionQueue.indexOfFirst { it.id == id }
        if (index == -1) return this

        val updated = sessionQueue.toMutableList()
        val current = updated.removeAt(index)
        if (rating == Rating.GOOD) {
            return copy(sessionQueue = updated, completed = completed + id)
        }
        val spacing = when (rating) {
            // The upper bound is exclusive, so AGAIN moves the card 2 or 3 places back and HARD
            // moves it 5 or 6.
            Rating.AGAIN -> random.nextInt(2, 4)
            Rating.HARD -> random.nextInt(5, 7)
            Rating.GOOD -> error("A completed card leaves the queue.")
        }
        // For example, index 1 with spacing 3 and four entries left inserts at 4, the tail.
        updated.add(
            (index + spacing).coerceAtMost(updated.size),
            current.copy(expectedReviews = reviews, requeueCount = current.requeueCount + 1)
        )
        return copy(sessionQueue = updated)
    }
}

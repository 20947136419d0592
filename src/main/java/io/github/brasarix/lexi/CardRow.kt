package io.github.brasarix.lexi

/** A saved card together with its review state. */
data class CardRow(
    val id: String, val resultJson: String, val savedAt: Long,
    val dueAt: Long, val lastReviewAt: Long?, val stability: Double, val difficulty: Double,
    val reviews: Int, val lapses: Int, val phase: String, val archived: Boolean,
    val firstReviewAt: Long?, val lastCompletedAt: Long?,
)

/*
 * Serializable saved lookup result with its review schedule, archive flag and optional review
 * timestamps.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class SavedCard(
    val result: LookupResult,
    val savedAt: Long,
    val schedule: ReviewState,
    val archived: Boolean = false,
    val firstReviewAt: Long? = null,
    val lastCompletedAt: Long? = null,
) {
    /**
     * Has no backing field, so serialization skips it and it always follows result.
     */
    val id: String get() = result.id
}

package io.github.brasarix.lexi

private const val BackupVersion = 1
private const val BackupLimit = 20 * 1024 * 1024

/**
 * Cards failing any check are rejected; the upper bound is the epoch-millis value just past year
 * 9999.
 */
private fun SavedCard.isValid(): Boolean {
    // Timestamps must fall before the year 10000 (epoch millis).
    return savedAt in 1 until 253_402_300_800_000 &&
        result.input == result.input.normalized() &&
        result.input.isValid() &&
        result.langGroup == result.subType.language &&
        result.explanation.isValid() &&
        schedule.isValid() &&
        listOfNotNull(firstReviewAt, lastCompletedAt).all { reviewedAt ->
            val lastReviewAt = schedule.lastReviewAt
            // A first review or completion needs a recorded last review, and must not come after
            // it.
            lastReviewAt != null && reviewedAt in 1..lastReviewAt
        }
}

/**
 * Phase is stored by enum name, so renaming a ReviewPhase constant breaks existing rows.
 */
private fun SavedCard.toRow() = CardRow(
    id,
    lexiJson.encodeToString(LookupResult.serializer(), result),
    savedAt,
    schedule.dueAt,
    schedule.lastReviewAt,
    schedule.stability,
    schedule.difficulty,
    schedule.reviews,
    schedule.lapses,
    schedule.phase.name,
    archived,
    firstReviewAt,
    lastCompletedAt,
)

/**
 * Throws if the JSON does not decode or the phase name no longer exists.
 */
private fun CardRow.toCard() = SavedCard(
    lexiJson.decodeFromString(LookupResult.serializer(), resultJson),
    savedAt,
    ReviewState(dueAt, lastReviewAt, stability, difficulty, reviews, lapses, ReviewPhase.valueOf(phase)),
    archived,
    firstReviewAt,
    lastCompletedAt,
)

/*
 * Computes a card's next review state from its current state, a rating and the current time in
 * epoch milliseconds. rate either seeds stability and difficulty from the weights table on a first
 * review or updates them through the private helpers, then picks the next phase and delay. All
 * helpers read the shared weights array and the decay and factor derived from it, and the object
 * holds no mutable state.
 */
package io.github.brasarix.lexi

import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object ReviewScheduler {
    fun rate(
        state: ReviewState,
        rating: Rating,
        now: Long,
    ): ReviewState {
        // Whole days since the last review, floored by integer division, so 36 hours gives 1; a
        // negative gap or no prior review gives 0.
        val elapsedDays = state.lastReviewAt?.let { ((now - it).coerceAtLeast(0L)) / Day } ?: 0L
        val isFirstReview = state.phase == ReviewPhase.NEW
        val nextStability =
            if (isFirstReview) {
                // Grade g reads weights[g - 1], so a first GOOD (grade 3) starts at stability
                // 2.3065.
                weights[rating.grade - 1]
            } else {
                nextStability(state, rating, elapsedDays)
            }
        val nextDifficulty =
            if (isFirstReview) {
                initialDifficulty(rating.grade)
            } else {
                nextDifficulty(state.difficulty, rating)
            }
        val (nextPhase, delayMillis) =
            when {
                // A lapse from REVIEW or RELEARNING goes to RELEARNING, anything else to LEARNING,
                // and it is due again in one minute.
                rating == Rating.AGAIN ->
                    (if (state.phase in setOf(ReviewPhase.REVIEW, ReviewPhase.RELEARNING)) ReviewPhase.RELEARNING else ReviewPhase.LEARNING) to Minute
                // HARD outside REVIEW, including on a NEW card, keeps RELEARNING or else goes to
                // LEARNING, with a 12-hour delay.
                rating == Rating.HARD && state.phase != ReviewPhase.REVIEW ->
                    (if (state.phase == ReviewPhase.RELEARNING) state.phase else ReviewPhase.LEARNING) to 43_200_000L
                isFirstReview -> ReviewPhase.REVIEW to 4 * Day
                else -> {
                    // Interval is stability rounded to whole days and clamped to 1..36,500, so 0.4
                    // gives 1 day and 12.6 gives 13.
                    val days = nextStability.roundToInt().coerceIn(1, MaxDays)
                    ReviewPhase.REVIEW to days * Day
                }
            }
        return ReviewState(
            dueAt = now + delayMillis,
            lastReviewAt = now,
            stability = nextStability,
            difficulty = nextDifficulty,
            reviews = state.reviews + 1,
            lapses = state.lapses + if (state.phase == ReviewPhase.REVIEW && rating == Rating.AGAIN) 1 else 0,
            phase = nextPhase,
        )
    }

    private const val Minute = 60_000L
    private const val Day = 86_400_000L
    private const val MaxDays = 36_500

    /**
     * Grade 1 gives 6.4133; grade 3 gives about 2.12; grade 4 goes negative and clamps to 1.0.
     */
    private fun initialDifficulty(grade: Int): Double =
        (weights[4] - exp(weights[5] * (grade - 1)) + 1).coerceIn(1.0, 10.0)

    private fun nextDifficulty(
        current: Double,
        rating: Rating,
    ): Double {
        val delta = -weights[6] * (rating.grade - 3)
        // Grade 3 leaves difficulty unchanged. Lower grades raise it in proportion to the room
        // left below 10, so from 5 with grade 1 it goes to about 8.36.
        val shifted = current + delta * (10 - current) / 9
        // Pulls the result toward initialDifficulty(4), which is 1.0, with weight 0.001 before
        // clamping.
        return (weights[7] * initialDifficulty(4) + (1 - weights[7]) * shifted).coerceIn(1.0, 10.0)
    }

    private fun nextStability(
        state: ReviewState,
        rating: Rating,
        elapsedDays: Long,
    ): Double {
        val stability = state.stability
        val difficulty = state.difficulty
        // A same-day review uses the short-term formula, and GOOD there can never lower stability.
        if (elapsedDays == 0L) {
            val shortTerm = exp(weights[17] * (rating.grade - 3 + weights[18])) * stability.pow(-weights[19])
            val adjusted = if (rating == Rating.GOOD) shortTerm.coerceAtLeast(1.0) else shortTerm
            return (stability * adjusted).coerceIn(0.001, 36_500.0)
        }
        // At elapsedDays equal to stability this gives 0.9, and it falls as more time passes.
        val retrievability = (1 + factor * elapsedDays / stability).pow(decay)
        return if (rating == Rating.AGAIN) {
            val forgetting =
                weights[11] *
                    difficulty.pow(-weights[12]) *
                    ((stability + 1).pow(weights[13]) - 1) *
                    exp((1 - retrievability) * weights[14])
            // Post-lapse stability is capped so it cannot exceed the old stability divided by
            // e^(w17·w18).
            min(forgetting, stability / exp(weights[17] * weights[18]))
        } else {
            // HARD scales the growth term by 0.6014. Growth is larger for lower difficulty, lower
            // stability and lower retrievability.
            val hardPenalty = if (rating == Rating.HARD) weights[15] else 1.0
            val easyBonus =
                1 +
                    exp(weights[8]) *
                    (11 - difficulty) *
                    stability.pow(-weights[9]) *
                    (exp((1 - retrievability) * weights[10]) - 1) *
                    hardPenalty
            stability * easyBonus
        }.coerceIn(0.001, 36_500.0)
    }

    private val weights =
        doubleArrayOf(
            0.2120,
            1.2931,
            2.3065,
            8.2956,
            6.4133,
            0.8334,
            3.0194,
            0.0010,
            1.8722,
            0.1666,
            0.7960,
            1.4835,
            0.0614,
            0.2629,
            1.6483,
            0.6014,
            1.8729,
            0.5425,
            0.0912,
            0.0658,
            0.1542,
        )
    private val decay = -weights[20]
    /**
     * Chosen so that (1 + factor)^decay = 0.9, which sets retrievability to 0.9 after exactly one
     * stability span.
     */
    private val factor = 0.9.pow(1 / decay) - 1
}

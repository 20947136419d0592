/*
 * Serializable set of phases a card's review schedule moves through.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
enum class ReviewPhase {
    NEW,
    LEARNING,
    REVIEW,
    RELEARNING,
}

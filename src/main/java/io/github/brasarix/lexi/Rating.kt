package io.github.brasarix.lexi

/** The answer a card gets in review; grade is the 1-based score ReviewScheduler computes with. */
enum class Rating(val grade: Int) {
    AGAIN(1),
    HARD(2),
    GOOD(3),
}

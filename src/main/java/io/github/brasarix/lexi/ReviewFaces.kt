package io.github.brasarix.lexi

/**
 * Both sides must be given; neither front nor back may be null.
 */
data class ReviewFaces(
    val front: ReviewFace,
    val back: ReviewFace,
)

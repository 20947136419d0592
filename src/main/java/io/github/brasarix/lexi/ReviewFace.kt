/*
 * Text for one side of a review card: title, supporting text, notes and hints, with everything but
 * the title defaulting to empty.
 */
package io.github.brasarix.lexi

data class ReviewFace(
    val title: String,
    val titleSegments: List<EnglishSegment> = emptyList(),
    val supportingText: String = "",
    val supportingSegments: List<EnglishSegment> = emptyList(),
    val notes: List<String> = emptyList(),
    val hints: List<String> = emptyList(),
)

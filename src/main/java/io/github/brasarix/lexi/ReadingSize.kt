package io.github.brasarix.lexi

/** The text size of a looked-up entry; scale multiplies the reading styles in LookupReading. */
enum class ReadingSize(val scale: Float) {
    SMALL(1f),
    MEDIUM(1.1f),
    LARGE(1.2f),
}

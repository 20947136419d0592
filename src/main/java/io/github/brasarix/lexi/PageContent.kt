package io.github.brasarix.lexi

/**
 * Data class equality compares all four fields; resultVisit may be null.
 */
private data class PageContent(
    val page: Page,
    val history: Boolean,
    val resultVisit: Int?,
    val photo: Boolean,
)

/*
 * Immutable value pairing a Page with two boolean flags and a nullable resultVisit number.
 */
package io.github.brasarix.lexi

internal data class PageContent(
    val page: Page,
    val history: Boolean,
    val resultVisit: Int?,
    val photo: Boolean,
)

/*
 * Pairs a history row with cached and saved results, each nullable.
 */
package io.github.brasarix.lexi

data class HistoryLookupRow(
    val entry: HistoryRow,
    val cachedResult: String?,
    val savedResult: String?,
)

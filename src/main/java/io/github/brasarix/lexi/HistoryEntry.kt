/*
 * Pairs a history row with its meaning text as one value.
 */
package io.github.brasarix.lexi

data class HistoryEntry(val row: HistoryRow, val meaning: String)

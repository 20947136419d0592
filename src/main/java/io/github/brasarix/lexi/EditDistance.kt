package io.github.brasarix.lexi

/**
 * Damerau–Levenshtein distance (adjacent transpositions count as one edit) from [source] to a target.
 *
 * It keeps three preallocated rows and cycles through them instead of building the full
 * `(source.length+1) × (target.length+1)` matrix.
 *
 * Transpositions matter: take→taek is two substitutions under plain Levenshtein and one under this.
 */
internal class EditDistance(private val source: String, private val limit: Int) {

    /** Three rows is a ring: transposing needs the row at `i-2`, which two rows forget under modulo. */
    private val rows = Array(3) { IntArray(source.length + limit + 1) }

    /**
     * Distance from [source] to [target]. The rows are sized for targets of at most
     * `source.length + limit` characters.
     */
    fun to(target: String): Int {
        (0..target.length).forEach { rows[0][it] = it }
        for (i in 1..source.length) {
            val row = rows[i % 3]
            val prev = rows[(i - 1) % 3]
            row[0] = i
            // Cells past target.length keep stale values from earlier calls but are never read.
            for (j in 1..target.length) {
                val cost = if (source[i - 1] == target[j - 1]) 0 else 1
                row[j] = minOf(row[j - 1] + 1, prev[j] + 1, prev[j - 1] + cost)
                if (i > 1 && j > 1 && source[i - 1] == target[j - 2] && source[i - 2] == target[j - 1]) {
                    // Row i-2 is still intact because three rows cycle and row i only overwrites
                    // row i-3.
                    row[j] = minOf(row[j], rows[(i - 2) % 3][j - 2] + 1)
                }
            }
        }
        // An empty source returns row 0 unchanged, giving target.length; take→taek gives 1.
        return rows[source.length % 3][target.length]
    }
}

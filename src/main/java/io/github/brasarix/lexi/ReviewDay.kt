package io.github.brasarix.lexi

/** One calendar day as the window [start, end) in epoch milliseconds. */
data class ReviewDay(val start: Long, val end: Long) {
    fun includes(time: Long?): Boolean = time != null && time >= start && time < end
}

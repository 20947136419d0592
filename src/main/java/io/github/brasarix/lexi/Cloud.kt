/*
 * Groups an integer diameter and duration with two Drift values, middle and end.
 */
package io.github.brasarix.lexi

internal data class Cloud(
    val diameter: Int,
    val duration: Int,
    val middle: Drift,
    val end: Drift,
)
